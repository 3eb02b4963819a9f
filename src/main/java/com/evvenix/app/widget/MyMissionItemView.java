/*
 * Draws one tile of the mission grid: a centered stack of the mission count, a type label and an
 * icon. bindData stores the list, label and icon, then asks for a redraw. onDraw recomputes every
 * position through calcBounds before drawing the three parts, so positions always match the
 * current size and data. Nothing is drawn until both a type and an icon are bound and the view has
 * a nonzero size.
 */
package com.evvenix.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.evvenix.app.R;
import com.evvenix.app.pojo.MyMissionBrief;

import java.util.List;

public class MyMissionItemView extends View implements View.OnClickListener {
    @SuppressWarnings("unused")
	private static final String TAG = MyMissionItemView.class.getSimpleName();

    /**
     * Only its size is used, as the number shown on the tile; null shows 0.
     */
    private List<MyMissionBrief> mMissionBriefData;
    private String mMissionType;
    private Drawable mBackground;
    private Drawable mMissionIconDrawable;

    /**
     * The positions below are filled by calcBounds on each draw and read by the draw helpers. The
     * Y values are text baselines.
     */
    private Rect mIconRect;
    private Paint mTextPaint;
    private float mCountTxtSize;
    private float mTypeTxtSize;
    private int mCountStartX;
    private int mCountStartY;
    private int mTypeStartX;
    private int mTypeStartY;
    private float mVSpan;

    private int mViewHeight;
    private int mViewWidth;

    public MyMissionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public MyMissionItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyMissionItemView(Context context) {
        this(context, null);
    }

    /**
     * Registering itself as click listener also makes the view clickable, so pressed states reach
     * drawableStateChanged.
     */
    private void init() {
        setOnClickListener(this);

        mMissionBriefData = null;
        mMissionType = null;
        mMissionIconDrawable = null;

        mCountStartX = 0;
        mCountStartY = 0;
        mTypeStartX = 0;
        mTypeStartY = 0;

        mIconRect = new Rect();

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);

        Resources res = getResources();
        mCountTxtSize = res.getDimension(R.dimen.mission_count_txt_size);
        mTypeTxtSize = res.getDimension(R.dimen.mission_type_txt_size);
        mVSpan = res.getDimension(R.dimen.mission_item_inner_v_sapn);
        mBackground = res.getDrawable(R.drawable.item_normal_bg);
        mBackground.setCallback(this);

    }

    @Override
    protected void drawableStateChanged() {
        // Forwards the pressed state and other states to the icon, so a stateful icon can switch
        // images.
        if (mMissionIconDrawable != null && mMissionIconDrawable.isStateful()) {
            mMissionIconDrawable.setState(getDrawableState());
        }

        super.drawableStateChanged();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets invalidation callbacks from the icon, which bindData sets up, trigger redraws of
        // this view.
        return who == mMissionIconDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        setMeasuredDimension(right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mViewHeight = getHeight();
        mViewWidth = getWidth();

        // The background is applied only once data is bound, so an unbound tile stays plain.
        if (mViewHeight > 0 && mViewWidth > 0 && mMissionType != null && mMissionIconDrawable != null) {
        	setBackgroundDrawable(mBackground);
            calcBounds();
            drawCount(canvas);
            drawType(canvas);
            drawIcon(canvas);

        }
    }

    /**
     * Stacks count, type and icon with mVSpan between each, centers the stack vertically and
     * centers each part horizontally. Example: count height 40, type height 20, icon 48, mVSpan 8
     * and view height 200 give a total of 124. The count baseline is (200-124)/2+40 = 78, the type
     * baseline is 78+8+20 = 106, and the icon runs from 114 to 162.
     */
    private void calcBounds() {
        // The one paint is resized for each text, so the matching size must be set again before
        // drawing, as drawCount and drawType do.
        mTextPaint.setTextSize(mCountTxtSize);
        
        int missionCount = mMissionBriefData != null ? mMissionBriefData.size() : 0;
        														
        int countWidth = (int)mTextPaint.measureText(String.valueOf(missionCount));
        float countAscent = mTextPaint.ascent();
        float countDescent = mTextPaint.descent();
        int countHeight = (int)(countDescent - countAscent);

        mTextPaint.setTextSize(mTypeTxtSize);
        int typeWidth = (int)mTextPaint.measureText(mMissionType);
        float typeAscent = mTextPaint.ascent();
        float typeDescent = mTextPaint.descent();
        int typeHeight = (int)(typeDescent - typeAscent);

        int iconWidth = mMissionIconDrawable.getIntrinsicWidth();
        int iconHeight = mMissionIconDrawable.getIntrinsicHeight();

        int totalHeight = countHeight + typeHeight + iconHeight + (int)(mVSpan * 2);

        mCountStartX = (mViewWidth - countWidth) / 2;
        mCountStartY = (mViewHeight - totalHeight) / 2 + countHeight;

        mTypeStartX = (mViewWidth - typeWidth) / 2;
        mTypeStartY = mCountStartY + (int)mVSpan + typeHeight;
        
        mIconRect.left = (mViewWidth - iconWidth ) / 2;
        mIconRect.top = mTypeStartY + (int)mVSpan;
        mIconRect.right = mIconRect.left + iconWidth;
        mIconRect.bottom = mIconRect.top + iconHeight;

    }

    private void drawCount(Canvas canvas) {
        mTextPaint.setTextSize(mCountTxtSize);
        
        int missionCount = mMissionBriefData != null ? mMissionBriefData.size() : 0;
        canvas.drawText(String.valueOf(missionCount), mCountStartX, mCountStartY, mTextPaint);
    }

    private void drawType(Canvas canvas) {
        mTextPaint.setTextSize(mTypeTxtSize);
        canvas.drawText(mMissionType, mTypeStartX, mTypeStartY, mTextPaint);
    }

    private void drawIcon(Canvas canvas) {
        mMissionIconDrawable.setBounds(mIconRect);
        mMissionIconDrawable.draw(canvas);
    }

    /**
     * Loads the icon from resources on each call and makes this view its callback. invalidate then
     * schedules onDraw to lay out and paint the new data.
     */
    public void bindData(List<MyMissionBrief> briefMissionData, String type, int iconResId) {
        mMissionBriefData = briefMissionData;
        
        mMissionType = type;
        mMissionIconDrawable = getResources().getDrawable(iconResId);
        mMissionIconDrawable.setCallback(this);
        invalidate();
    }

	@Override
	public void onClick(View v) {
		
		
	}
}

/*
 * Draws a menu tile: a centered title above a centered icon, over a state-list background.
 * bindData sets the title and icon and requests a redraw. onDraw recomputes positions with
 * calcBounds, then draws the title and the icon. Nothing is drawn until both are bound and the
 * view has a nonzero size.
 */
package com.evvenix.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evvenix.app.R;

public class Win8ItemView extends View {
    @SuppressWarnings("unused")
	private static final String TAG = Win8ItemView.class.getSimpleName();

    private String mTitle;
    /**
     * Loaded from a selector in init. drawableStateChanged pushes the view's state into it, so it
     * changes when the view is pressed or focused.
     */
    private Drawable mBackground;
    private Drawable mIcon;

    private Rect mIconRect;
    private Paint mTextPaint;
    private float mTitleTextSize;
    private int mTitleStartX;
    private int mTitleStartY;
    private float mVSpan;

    private int mViewHeight;
    private int mViewWidth;

    public Win8ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public Win8ItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Win8ItemView(Context context) {
        this(context, null);
    }

    private void init() {
        Resources res = getResources();

        mBackground = res.getDrawable(R.drawable.item_bg_selector);
        mBackground.setCallback(this);

        mTitle = null;
        mIcon = null;

        mTitleStartX = 0;
        mTitleStartY = 0;

        mIconRect = new Rect();

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTitleTextSize = res.getDimension(R.dimen.menu_title_txt_size);
        // The text size is set once here and never changed, so calcBounds and drawTitle measure
        // and draw at the same size.
        mTextPaint.setTextSize(mTitleTextSize);

        mVSpan = res.getDimension(R.dimen.menu_item_inner_v_span);

    }

    @Override
    protected void drawableStateChanged() {
        Drawable d = mBackground;

        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }

        super.drawableStateChanged();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts invalidations from the background drawable, whose callback is this view.
        return who == mBackground || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mViewWidth = getWidth();
        mViewHeight = getHeight();

        if (mViewWidth > 0 && mViewHeight > 0 && mTitle != null && mIcon != null) {
            setBackgroundDrawable(mBackground);

            calcBounds();
            drawTitle(canvas);
            drawIcon(canvas);
        }
    }

    /**
     * Stacks the title and then the icon with one mVSpan between them, and centers the pair.
     * Example: title height 30, icon 64, mVSpan 10 and view height 200 give a total of 104. The
     * title baseline is (200-104)/2+30 = 78, and the icon runs from 88 to 152.
     */
    private void calcBounds() {
        int titleWidth = (int)mTextPaint.measureText(mTitle);
        float ascent = mTextPaint.ascent();
        float descent = mTextPaint.descent();
        int titleHeight =(int)(descent - ascent);

        int iconWidth = mIcon.getIntrinsicWidth();
        int iconHeight = mIcon.getIntrinsicHeight();

        int totalHeight = titleHeight + iconHeight + (int)mVSpan;

        mTitleStartX = (mViewWidth - titleWidth) / 2;
        mTitleStartY = (mViewHeight - totalHeight) / 2 + titleHeight;

        mIconRect.left = (mViewWidth - iconWidth ) / 2;
        mIconRect.top = mTitleStartY + (int)mVSpan;
        mIconRect.right = mIconRect.left + iconWidth;
        mIconRect.bottom = mIconRect.top + iconHeight;

    }

    private void drawTitle(Canvas canvas) {
        canvas.drawText(mTitle, mTitleStartX, mTitleStartY, mTextPaint);
    }

    private void drawIcon(Canvas canvas) {
        mIcon.setBounds(mIconRect);
        mIcon.draw(canvas);
    }

    public void bindData(String title, int iconResId) {
        mTitle = title;
        // Loads the icon from resources again on each call. invalidate triggers onDraw to place
        // the new title and icon.
        mIcon = getResources().getDrawable(iconResId);
        invalidate();
    }
}

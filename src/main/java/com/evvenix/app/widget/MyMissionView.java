/*
 * Arranges four MyMissionItemView children in an equal 2x2 grid and hands each one its data.
 * onMeasure measures the visible children, and onLayout places them in fixed cells inset by the
 * horizontal and vertical spans. setChildrenData binds list entries to children by index.
 */
package com.evvenix.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.evvenix.app.R;
import com.evvenix.app.pojo.MyMissionBrief;

import java.util.List;

public class MyMissionView extends ViewGroup {
    @SuppressWarnings("unused")
	private static final String TAG = MyMissionView.class.getSimpleName();

    /**
     * onLayout always positions this many children. The group must therefore hold at least four,
     * each a MyMissionItemView, or the cast or the layout call throws.
     */
    private static final int CHILD_COUNT = 4;

    private float mHSpan;
    private float mVSpan;
    
    private Context mContext;

    public MyMissionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		
        init();
    }

    public MyMissionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MyMissionView(Context context) {
        super(context);

        init();
    }
    
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
    
    private void init() {
        mContext = getContext();
               
        mHSpan = getResources().getDimension(R.dimen.horizontal_span);
        mVSpan = getResources().getDimension(R.dimen.vertical_span);
        Log.e(TAG, "mHSpan : " + mHSpan + ",mVSpan : " + mVSpan);
        
    }
    
    @Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Plain ViewGroup params, so children get no margins or gravity from them.
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}
    
    @Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new LayoutParams(p);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.e(TAG, "onMeasure");

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                // Children are measured against the parent's own specs, but onLayout then sizes
                // them to grid cells whatever they measured.
                measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.e(TAG, "l : " + l + ",t : " + t + ",r : " + r + ",b : " + b);

        int l0,t0,r0,b0;
        int w = getWidth();
        int h = getHeight();
        // Each cell is half the view, and a child fills its cell minus one span on each side.
        // Example: 600x400 with spans of 10 gives cells of 300x200 and children of 280x180. Child
        // 1 then sits at (310,10)-(590,190) and child 3 at (310,210)-(590,390).
        int cellW = w / 2;
        int cellH = h / 2;
        int childW = cellW - (int)(mHSpan * 2);
        int childH = cellH - (int)(mVSpan * 2);

        // Children are laid out in a 2x2 grid
        for (int i = 0; i < CHILD_COUNT; i++) {
            MyMissionItemView child = (MyMissionItemView)getChildAt(i);
            switch (i) {
            case 0:
                l0 = (int)(mHSpan);
                t0 = (int)(mVSpan);
                r0 = l0 + childW;
                b0 = t0 + childH;
                break;
            case 1:
                l0 = (int)(mHSpan) + cellW;
                t0 = (int)(mVSpan);
                r0 = l0 + childW;
                b0 = t0 + childH;
                break;
            case 2:
                l0 = (int)(mHSpan);
                t0 = (int)(mVSpan) + cellH;
                r0 = l0 + childW;
                b0 = t0 + childH;
                break;
            case 3:
                l0 = (int)(mHSpan) + cellW;
                t0 = (int)(mVSpan) + cellH;
                r0 = l0 + childW;
                b0 = t0 + childH;
                break;
            default:
                 l0 = t0 = r0 = b0 = 0;
                break;
            }
            child.layout(l0, t0, r0, b0);
        }
    }

    /**
     * Entry i of each list goes to child i, so every list needs at least getChildCount() entries.
     * Each bindData call redraws its child.
     */
    public void setChildrenData(List<List<MyMissionBrief>> missionBriefList, List<String> typeList, List<Integer> iconResIdList) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            MyMissionItemView child = (MyMissionItemView)getChildAt(i);
            child.bindData(missionBriefList.get(i), typeList.get(i), iconResIdList.get(i));
        }
    }
}

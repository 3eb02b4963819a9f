/*
 * Arranges six tile children in a fixed two-column grid and turns taps on them into screen
 * navigation. Constructors read the gap sizes, onMeasure measures each visible child, and onLayout
 * places children purely by index and registers this view as each child's click listener. onClick
 * dispatches on the tapped child's id, and several targets check the stored session id to choose
 * between a login or registration step and the signed-in screen. setActivity must be called before
 * any tap reaches code that uses mActivity, and the welcome dialog listener also casts it to
 * FragmentActivity.
 */
package com.evvenix.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evvenix.app.GetDakerActivity;
import com.evvenix.app.LoginActivity;
import com.evvenix.app.MissionListActivity;
import com.evvenix.app.MyMissionActivity;
import com.evvenix.app.MyMoneyActivity;
import com.evvenix.app.R;
import com.evvenix.app.RegisterNaviActivity;
import com.evvenix.app.UserProfileActivity;
import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.Prefs;

import java.util.List;

public class Win8View extends ViewGroup implements View.OnClickListener {
    private static final String TAG = "Win8View";

    private Resources mRes;
    /**
     * Horizontal and vertical gaps in pixels, read from dimension resources and used as the outer
     * margin of every tile and the gutter between tiles.
     */
    private float mHSpan;
    private float mVSpan;
    private Activity mActivity;
    /**
     * Acts only on button1: it records that the welcome screen was shown, removes the fragment
     * tagged "welcome_dlg" through mActivity's support fragment manager, and then routes by
     * session state.
     */
    private OnClickListener mWelcomeDlgClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case android.R.id.button1:
                    Prefs.setWelcomeShow(getContext(), true);
                    Fragment frag = ((FragmentActivity) mActivity)
                            .getSupportFragmentManager().findFragmentByTag("welcome_dlg");
                    ((FragmentActivity) mActivity).getSupportFragmentManager()
                            .beginTransaction().remove(frag).commit();

                    // A null session id sends the user to registration rather than login, unlike
                    // the tile handlers below.
                    if (UserInfoDbHelper.getInstance(getContext()).getSessionId() == null) {
                        enterRegisterPage();
                    } else {
                        getContext().startActivity(
                                new Intent(getContext(), UserProfileActivity.class));
                    }
                    break;
            }
        }
    };

    public Win8View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Win8View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Win8View(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all three constructors so the spans are set before the first layout pass.
     */
    private void init() {
        this.mRes = getResources();
        this.mHSpan = mRes.getDimension(R.dimen.horizontal_span);
        this.mVSpan = mRes.getDimension(R.dimen.vertical_span);
    }

    public void setActivity(Activity act) {
        this.mActivity = act;
    }

    /**
     * The i-th title and icon go to the i-th child, so each list needs at least getChildCount()
     * entries or get throws IndexOutOfBoundsException, and every child must be a Win8ItemView or
     * the cast fails.
     */
    public void setChildrenData(List<String> titleList, List<Integer> iconList) {
        for (int i = 0, n = getChildCount(); i < n; i++) {
            Win8ItemView child = (Win8ItemView) getChildAt(i);
            child.bindData(titleList.get(i), iconList.get(i));
        }
    }

    /**
     * Returning false makes pressed state show at once, which suits a container that does not
     * scroll.
     */
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * These params only feed measureChild, because onLayout sets bounds from the child index and
     * ignores measured sizes.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(
            android.util.AttributeSet attrs) {
        return new ViewGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
            ViewGroup.LayoutParams p) {
        return new ViewGroup.LayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes this view from the incoming specs; children are measured only so they hold valid
        // measured sizes before layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0, n = getChildCount(); i < n; i++) {
            if (getChildAt(i).getVisibility() == View.GONE)
                continue;
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
    }

    // Lays out six tiles: three in the left 3/5 column, three in the right column.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        // Despite its name this is 3/5 of the width. Example with width 1000, height 900 and both
        // spans 10: twoThirdWidth 600, leftWidth 580, oneNinthHeight 100. The left column gets
        // rows 10..190, 210..690 and 710..890 between x 10 and 590, giving 2/9, 5/9 and 2/9 of the
        // height; the right column gets 10..290, 310..590 and 610..890 between x 610 and 990,
        // giving thirds.
        int twoThirdWidth = (int) (width * 3 / 5.0);
        int leftWidth = twoThirdWidth - (int) (mHSpan * 2);
        int oneNinthHeight = (int) (height * 1 / 9.0);

        int childLeft = 0;
        int childTop = 0;
        int childRight = 0;
        int childBottom = 0;

        // Any child after index 5 is laid out as an empty rectangle at the origin, so it takes no
        // space and cannot be tapped.
        for (int i = 0, n = getChildCount(); i < n; i++) {
            Win8ItemView child = (Win8ItemView) getChildAt(i);

            switch (i) {
                case 0:
                    childLeft = (int) mHSpan;
                    childTop = (int) mVSpan;
                    childRight = childLeft + leftWidth;
                    childBottom = oneNinthHeight * 2 - childTop;
                    break;
                case 1:
                    childLeft = (int) mHSpan;
                    childTop = oneNinthHeight * 2 + (int) mVSpan;
                    childRight = childLeft + leftWidth;
                    childBottom = oneNinthHeight * 7 - (int) mVSpan;
                    break;
                case 2:
                    childLeft = (int) mHSpan;
                    childTop = oneNinthHeight * 7 + (int) mVSpan;
                    childRight = childLeft + leftWidth;
                    childBottom = height - (int) mVSpan;
                    break;
                case 3:
                    childLeft = twoThirdWidth + (int) mHSpan;
                    childTop = (int) mVSpan;
                    childRight = width - (int) mHSpan;
                    childBottom = oneNinthHeight * 3 - childTop;
                    break;
                case 4:
                    childLeft = twoThirdWidth + (int) mHSpan;
                    childTop = oneNinthHeight * 3 + (int) mVSpan;
                    childRight = width - (int) mHSpan;
                    childBottom = oneNinthHeight * 6 - (int) mVSpan;
                    break;
                case 5:
                    childLeft = twoThirdWidth + (int) mHSpan;
                    childTop = oneNinthHeight * 6 + (int) mVSpan;
                    childRight = width - (int) mHSpan;
                    childBottom = height - (int) mVSpan;
                    break;
                default:
                    childLeft = 0;
                    childTop = 0;
                    childRight = 0;
                    childBottom = 0;
                    break;
            }

            // The listener is set here, so taps reach onClick only after the first layout pass;
            // setting it again on later passes changes nothing.
            child.setOnClickListener(this);

            child.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids not listed fall through and do nothing; the logo case calls login, whose body is
        // empty.
        switch (id) {
            case R.id.logo:
                login();
                break;
            case R.id.lets_go:
                letsgo();
                break;
            case R.id.daker:
                getDaker();
                break;
            case R.id.my_profile:
                enterMyProfile();
                break;
            case R.id.my_mission:
                getMyMissions();
                break;
            case R.id.my_money:
                getMyMoney();
                break;
        }
    }

    private void login() {
    }


    /**
     * Without a session this starts LoginActivity directly, with no request code, unlike letsgo
     * and getMyMissions.
     */
    private void enterMyProfile() {
        if (UserInfoDbHelper.getInstance(getContext()).getSessionId() == null) {
            getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        } else {
            getContext().startActivity(new Intent(getContext(), UserProfileActivity.class));
        }
    }

    private void enterRegisterPage() {
        getContext().startActivity(new Intent(getContext(), RegisterNaviActivity.class));
    }

    private void letsgo() {
        if (UserInfoDbHelper.getInstance(getContext()).getSessionId() == null) {
            // Goes through mActivity with a request code, so setActivity must have been called
            // before this tile is tapped.
            LoginActivity.triggerByRequest(mActivity, Constants.REQ_CODE_FROM_LETSGO);
        } else {
            getContext().startActivity(new Intent(getContext(), MissionListActivity.class));
        }
    }

    private void getDaker() {
        getContext().startActivity(new Intent(getContext(), GetDakerActivity.class));
    }

    private void getMyMissions() {
        if (UserInfoDbHelper.getInstance(getContext()).getSessionId() == null) {
            LoginActivity.triggerByRequest(mActivity, Constants.REQ_CODE_MY_MISSION);
        } else {
            getContext().startActivity(new Intent(getContext(), MyMissionActivity.class));
        }
    }

    /**
     * Like getDaker, this opens its screen without checking the session id.
     */
    private void getMyMoney() {
        getContext().startActivity(new Intent(getContext(), MyMoneyActivity.class));
    }
}

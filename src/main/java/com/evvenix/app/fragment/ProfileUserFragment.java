/*
 * Shows the user's first name, last name and birth date, with the birth date field disabled. The
 * User object comes in through the fragment arguments and is read on the first onCreateView.
 * updateProfileData copies a changed first or last name back into that same object and returns
 * whether either differed.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvenix.app.R;
import com.evvenix.app.pojo.UserProfile;

public class ProfileUserFragment extends ProfileBaseFragment {
    private static final String TAG = "ProfileUserFragment";

    private static final String EXTRA_USER = "extra_user";

    /**
     * 当前用户的资料
     */
    private UserProfile.User mUser;

    // 用户名字
    private EditText mFirstNameEdit;
    // 用户姓氏
    private EditText mLastNameEdit;
    // 出生日期
    private EditText mBirthEdit;


    /**
     * 获取当前页面的一个实例
     */
    public static ProfileUserFragment getInstance(UserProfile.User user) {
        ProfileUserFragment f = new ProfileUserFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_USER, user);
        f.setArguments(bundle);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, argument loading and filling happen only on the first call, because the root
        // view is cached.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.profile_user_fragment, container,false);
            // 初始化数据
            mUser = (UserProfile.User) getArguments().getParcelable(EXTRA_USER);

            initUI(mRootView);
            fillData();
        }

        // The cached root is detached from any previous parent before it is returned.
        final ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
    }

    @Override
    protected void initUI(View rootView) {
        mFirstNameEdit = (EditText) rootView.findViewById(R.id.profile_first_name);
        mLastNameEdit = (EditText) rootView.findViewById(R.id.profile_last_name);
        mBirthEdit = (EditText) rootView.findViewById(R.id.profile_birthday);
    }

    @Override
    protected void fillData() {
        mFirstNameEdit.setText(mUser.getFirstName());
        mLastNameEdit.setText(mUser.getLastName());
        mBirthEdit.setText(mUser.getBirthDate());

        // 生日不可修改
        mBirthEdit.setEnabled(false);
    }

    /**
     * 确认生日后不能进行修改,所以只可以修改 first name 和 last name
     */
    @Override
    public boolean updateProfileData() {
        boolean changed = false;
        String firstName = mFirstNameEdit.getText().toString();
        // The comparison is exact, so a change in spacing alone counts as a change, and the stored
        // first name must be non-null because equals is called on it.
        if (!mUser.getFirstName().equals(firstName)) {
            mUser.setFirstName(firstName);
            changed = true;
        }

        String lastName = mLastNameEdit.getText().toString();
        // The stored last name must likewise be non-null.
        if (!mUser.getLastName().equals(lastName)) {
            mUser.setLastName(lastName);
            changed = true;
        }
        // The birth date is never written back, matching the disabled field.
        return changed;
    }

}

/*
 * Abstract profile screen: subclasses bind widgets in initUI, show data in fillData, and copy
 * edits back through updateProfileData.
 */
package com.evvenix.app.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class ProfileBaseFragment extends Fragment {

    protected View mRootView;
    protected abstract void initUI(View rootView);
    protected abstract void fillData();
    public abstract boolean updateProfileData();
}

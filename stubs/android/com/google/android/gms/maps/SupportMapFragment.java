/*
 * Stand-in for the Google Maps SupportMapFragment: a support Fragment whose view is a plain list of
 * the map's markers. The map-loaded callback fires once that view is laid out, or at once when it is
 * set on a map already laid out.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

    private LinearLayout mView;
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = new LinearLayout(getActivity());
            mView.setOrientation(LinearLayout.VERTICAL);
            mMap = new GoogleMap(mView);
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mMap.onLaidOut();
                }
            });
        }
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        return mView;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}

/*
 * Stand-in for the Google Maps SupportMapFragment: a support Fragment whose view is a plain list of
 * the map's markers. Each new view (after a detach, too) comes with a new, empty map, as the real
 * map view is destroyed with the fragment's view. The map-loaded callback fires once that view is
 * laid out, or at once when it is set on a map already laid out.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        final GoogleMap map = new GoogleMap(view);
        mMap = map;
        view.post(new Runnable() {
            @Override
            public void run() {
                map.onLaidOut();
            }
        });
        return view;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}

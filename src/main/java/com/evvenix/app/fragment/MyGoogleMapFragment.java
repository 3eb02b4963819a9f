/*
 * Extends SupportMapFragment to forward map events to one MapCallback. Once the activity is
 * created, it passes the map to onMapReady and registers four internal listeners that relay map
 * loading, info window clicks, marker clicks and map clicks. Each relay checks the callback when
 * the event arrives, so a callback set or replaced later still gets those events. onMapReady,
 * however, fires only if the callback was set before onActivityCreated.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MyGoogleMapFragment extends SupportMapFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "MyGoogleMapFragment";

    public interface MapCallback {
        public void onMapReady(GoogleMap googleMap);

        public boolean onMarkerClick(Marker marker);

        public void onInfoWindowClick(Marker marker);

        public void onMapLoaded();

        public void onMapClick(LatLng point);

    }

    private GoogleMap mGoogleMap;

    private MapCallback mCallback;

    public static MyGoogleMapFragment newInstance() {
        return new MyGoogleMapFragment();
    }

    public void setMapCallback(MapCallback cb) {
        mCallback = cb;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onMapReady is sent before the listeners below are registered, so the callback can set up
        // markers and the camera first.
        if (mCallback != null) {
            mCallback.onMapReady(getMap());
        }

        mGoogleMap = getMap();
        mGoogleMap.setOnMapLoadedCallback(mMapLoadedCallback);
        mGoogleMap.setOnInfoWindowClickListener(mInfoWindowClickListener);
        mGoogleMap.setOnMarkerClickListener(mMarkerClickListener);
        mGoogleMap.setOnMapClickListener(mMapClickListener);
    }

    private GoogleMap.OnMapLoadedCallback mMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {

        @Override
        public void onMapLoaded() {
            if (mCallback != null) {
                mCallback.onMapLoaded();
            }
        }
    };

    private GoogleMap.OnInfoWindowClickListener mInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

        @Override
        public void onInfoWindowClick(Marker marker) {
            if (mCallback != null) {
                mCallback.onInfoWindowClick(marker);
            }
        }
    };

    private GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returning true consumes the click. Returning false lets the map apply its default
            // marker behaviour, which is also what happens when no callback is set.
            if (mCallback != null) {
                return mCallback.onMarkerClick(marker);
            } else {
                return false;
            }
        }
    };

    private GoogleMap.OnMapClickListener mMapClickListener = new GoogleMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng point) {
            if (mCallback != null) {
                mCallback.onMapClick(point);
            }
        }
    };
}

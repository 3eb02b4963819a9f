/*
 * Stand-in for the Google Maps renderer: it keeps the camera and the markers and shows each marker
 * as a plain labelled row. A tap on a row goes to the marker-click listener (the info window opens
 * when it returns false), a long tap to the info-window listener, a tap on the map itself to the
 * map-click listener.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final LinearLayout mView;
    private CameraUpdate mCamera;
    private OnMapLoadedCallback mLoadedCallback;
    private boolean mLaidOut;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;

    GoogleMap(LinearLayout view) {
        mView = view;
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMapClickListener != null && mCamera != null) {
                    mMapClickListener.onMapClick(mCamera.mTarget);
                }
            }
        });
    }

    void onLaidOut() {
        mLaidOut = true;
        if (mLoadedCallback != null) {
            mLoadedCallback.onMapLoaded();
        }
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    /** The stand-in draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker();
        TextView row = new TextView(mView.getContext());
        row.setText(options.getTitle());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
                return true;
            }
        });
        mView.addView(row);
        return marker;
    }

    /** A map already laid out calls a newly set callback at once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
        if (mLaidOut) {
            onLaidOut();
        }
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }
}

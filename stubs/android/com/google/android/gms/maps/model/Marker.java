/*
 * Stand-in for a Google Maps marker. The map shows it as a labelled row; the info window is a flag.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private boolean mInfoWindowShown;

    public void setAnchor(float anchorU, float anchorV) {
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }
}

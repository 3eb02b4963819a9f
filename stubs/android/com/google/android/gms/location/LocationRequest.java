/*
 * Stand-in for Google Play services' LocationRequest: the priority picks the device provider.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * This stub ignores the argument, unlike Play services, which stores the fastest interval.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    int getPriority() {
        return mPriority;
    }

    long getInterval() {
        return mInterval;
    }
}

/*
 * Stand-in for Google Play services' LocationClient. It hands on to the device: Android's
 * LocationManager, with the GPS provider for high-accuracy requests and the network provider
 * for the others. Fixes reach the listeners on the main thread. A disconnect while connecting
 * cancels the connection.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final LocationManager mManager;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnected;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mConnecting = new Runnable() {
        @Override
        public void run() {
            mConnected = true;
            mCallbacks.onConnected(null);
        }
    };

    /**
     * This stub ignores the failure listener, so onConnectionFailed never runs. The Play services
     * client calls it when a connection attempt fails.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCallbacks = callbacks;
    }

    public void connect() {
        mHandler.post(mConnecting);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnecting);
        mConnected = false;
        mCallbacks.onDisconnected();
    }

    /**
     * This stub accepts requests before connect completes, whereas the Play services client throws
     * IllegalStateException when not connected.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener deviceListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, deviceListener);
        mManager.requestLocationUpdates(provider, request.getInterval(), 0f, deviceListener,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener deviceListener = mListeners.remove(listener);
        if (deviceListener != null) {
            mManager.removeUpdates(deviceListener);
        }
    }
}

/*
 * Runs as a started Android service that tracks the device location and pushes it to registered
 * listeners on a fixed beat. onCreate builds the listener list, the report handler and a Play
 * Services LocationClient with a balanced-power request and a high-accuracy request, starts the
 * report loop, and then connects. onConnected subscribes two listeners that store the newest fused
 * and fine fixes in static fields. Every REPORT_TIME_SPAN milliseconds the handler snapshots those
 * fields and calls each listener. onDestroy cancels the loop, disconnects and clears the shared
 * state.
 */
package com.evvenix.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.evvenix.app.util.LocationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public class LocationTraceService extends Service {

	private static final String TAG = "LocationTraceService";

	private LocationClient mLocationClient;
	private LocationRequest mFineRequest;
	private LocationRequest mFusedRequest;
	/**
	 * Static so that the static addListener and the handler can reach the latest fixes without a
	 * service reference; the location listeners write these fields and the handler reads them,
	 * always under mLocationLock.
	 */
	private static Location mCurrentLocation;
	private static Location mFineLocation;
	// provider type: 2 = fused, 1 = fine, -1 = undefined
	private static int mProviderType;
	private LocationReportHandler mHandler;

	public interface OnLocationListener{
		void onLocationChange(int type, Location location, Location fineLocation);
	}

	private static List<OnLocationListener> mCallbacks;

	private static byte[] mCallbackLock = new byte[0];
	private static byte[] mLocationLock = new byte[0];

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void startTrace(Context context) {
		Intent i = new Intent(context, LocationTraceService.class);
		context.startService(i);
	}

	public static void stopTrace(Context context) {
		Intent i = new Intent(context, LocationTraceService.class);
		context.stopService(i);
	}

	/**
	 * Registration only takes effect while the service is running: before onCreate creates
	 * mCallbacks, or after doStopTrace sets it to null, the listener is dropped without any error,
	 * so callers must register again after each start.
	 */
	public static void addListener(OnLocationListener l){
		synchronized (mCallbackLock) {
			if (mCallbacks != null) {
				mCallbacks.add(l);
			}
		}
	}

	public static void removeListener(OnLocationListener l){
		synchronized (mCallbackLock) {
			if (mCallbacks != null) {
				mCallbacks.remove(l);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initLocationOption();
		startReportLocation();
		doStartTrace();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending report messages are removed before doStopTrace clears the listener list, because
		// each report copies that list.
		stopReportLocation();
		doStopTrace();
	}

	private void initLocationOption(){
		// A new list is made on each creation, so listeners from an earlier run of the service are
		// not carried over.
		mCallbacks = new ArrayList<OnLocationListener>();
		mHandler = new LocationReportHandler();
		mLocationClient = new LocationClient(this, mConnectionCallbacks, mConnectionFailedListener);
		mFusedRequest = LocationRequest.create();
		mFusedRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mFusedRequest.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
		mFusedRequest.setInterval(LocationUtils.FUSED_UPDATE_INTERVAL_IN_SECONDS);
		mFineRequest = LocationRequest.create();
		mFineRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mFineRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
		mFineRequest.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
	}

	private void doStartTrace(){
		if (mLocationClient != null) {
			mLocationClient.connect();
		}
	}

	private void doStopTrace(){
		// Updates are removed only from a connected client. A client still connecting is
		// disconnected too, so onConnected never requests updates after the service is gone.
		if (mLocationClient != null) {
			if (mLocationClient.isConnected()) {
				mLocationClient.removeLocationUpdates(mFusedLocationListener);
				mLocationClient.removeLocationUpdates(mFineLocationListener);
			}
			mLocationClient.disconnect();
		}
		synchronized (mCallbackLock) {
			mCallbacks = null;
		}
		synchronized (mLocationLock) {
			mCurrentLocation = null;
			mFineLocation = null;
			mProviderType = -1;
		}
	}

	private void startReportLocation(){
		mHandler.doWork();
	}

	private void stopReportLocation(){
		mHandler.stopWork();
	}

	private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks =
			new GooglePlayServicesClient.ConnectionCallbacks() {

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onConnected(Bundle arg0) {
			// Both update streams are requested here rather than in onCreate because the client
			// must be connected first.
			mLocationClient.requestLocationUpdates(mFusedRequest, mFusedLocationListener);
			mLocationClient.requestLocationUpdates(mFineRequest, mFineLocationListener);
		}
	};

	private GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedListener =
			new GooglePlayServicesClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
		}
	};

	private LocationListener mFusedLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				synchronized (mLocationLock) {
					mCurrentLocation = location;
					// mProviderType records whichever listener wrote last: 2 after a fused fix, 1
					// after a fine one.
					mProviderType = 2;
				}
			}
		}
	};

	private LocationListener mFineLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				synchronized (mLocationLock) {
					mFineLocation = location;
					mProviderType = 1;
				}
			}
		}
	};

	/**
	 * Created in onCreate with no Looper argument, so it binds to the thread that runs onCreate
	 * (the main thread for a service), and handleMessage runs there.
	 */
	private static class LocationReportHandler extends Handler{

		private static final int MSG_REPORT_LOCATION = 1;

		private static final int REPORT_TIME_SPAN = 100;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Location location = null;
			Location fineLocation = null;
			// This is replaced by mProviderType whenever a fused fix exists, so with a fused fix
			// followed by a later fine fix the callback gets type 1, the fused location and the
			// fine location.
			int providerType = 2;

			synchronized (mLocationLock) {
				if (mCurrentLocation != null) {
					location = mCurrentLocation;
					providerType = mProviderType;
				}
				if (mFineLocation != null) {
					fineLocation = mFineLocation;
				}
			}

			// Nothing is reported until the fused listener has delivered at least once; a fine fix
			// on its own is held back.
			if (location != null) {
				// Listeners run while mCallbackLock is held, so addListener and removeListener on
				// other threads wait until this loop ends. The loop walks a copy, so a listener may
				// remove itself from its callback.
				synchronized (mCallbackLock) {
					final List<OnLocationListener> callbacks = new ArrayList<OnLocationListener>(mCallbacks);
					final int N = callbacks.size();
					for (int i = 0; i < N; i++) {
						callbacks.get(i).onLocationChange(providerType, location, fineLocation);
					}
				}
			}

			// Posting again at the end keeps a 100 ms loop going until stopWork removes the queued
			// message; time spent in listeners adds to each period, so slow listeners push the
			// beat later.
			doWork();
		}

		public void doWork(){
			Message msg = obtainMessage();
			msg.what = MSG_REPORT_LOCATION;
			sendMessageDelayed(msg, REPORT_TIME_SPAN);
		}

		public void stopWork(){
			removeMessages(MSG_REPORT_LOCATION);
		}
	}
}

/*
 * Shared location settings plus two helpers: one turns a Location into display text, and one warns
 * when no location provider is on. The class is final and every member is static, so it is used
 * without an instance. The interval, provider, broadcast-action and deviation constants are only
 * declared here.
 */
package com.evvenix.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.evvenix.app.R;

public final class LocationUtils {

    // A fast frequency ceiling in milliseconds
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
    public static final int MILLISECONDS_PER_SECOND = 1000;

    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    /**
     * Multiplied from the two ints above: 1000 * 5 = 5000 ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    public static final int FUSED_UPDATE_INTERVAL_IN_SECONDS = 60;

    // A fast frequency ceiling in seconds
    public static final int FAST_CEILING_IN_SECONDS = 1;

    public static final int PROVIDER_FUSED = 2;

    public static final String ACTION_BROADCAST_LOCATION = 
    		"com.evvenix.app.ACTION_broadcast_location";

    public static final String ACTION_BROADCAST_FINE_LOCATION = 
    		"com.evvenix.app.ACTION_broadcast_fine_location";

    public static final float MAX_FUSED_LOCATION_DEVIATION = 300;
    public static final float MAX_FINE_LOCATION_DEVIATION = 100;

    public static final int PROVIDER_GPS = 1;
    // A request to connect to Location Services
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    
    // Keys for storing activity state in the Bundle.
    public static final String KEY_UPDATES_REQUESTED =
            "com.example.android.location.KEY_UPDATES_REQUESTED";

    // Shared preferences file name
    public static final String SHARED_PREFERENCES =
            "com.example.android.location.SHARED_PREFERENCES";

    // A string to hold empty values
    public static final String EMPTY_STRING = new String();
    
    public static final String APPTAG = "LocationSample";

    /**
     * Formats latitude then longitude through the latitude_longitude string resource, so that
     * resource must hold two format slots for those doubles. A null location gives EMPTY_STRING
     * instead of throwing.
     */
    public static String getLatLng(Context context, Location currentLocation) {
        if(null != currentLocation) {
            return context.getString(R.string.latitude_longitude,
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude());
        } else {
            return EMPTY_STRING;
        }
    }
    
    /**
     * Shows a dialog only when both the GPS and network providers are off; if either is on, it
     * does nothing. It builds and shows an AlertDialog, so it must run on the UI thread with a
     * live Activity.
     */
    public static void isLocationDisable(final Activity context) {
        final LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            AlertDialog.Builder b = new AlertDialog.Builder(context);

            b.setTitle("Location Service");
            // Not cancelable, so Back or a tap outside cannot dismiss it; OK is the only way out.
            b.setCancelable(false);
            b.setMessage("Please enable location in Setting");
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("dialog onclick :","ok button ");
                    // Sends the whole task to the background instead of finishing the activity, so
                    // the activity stays in its stack.
                    context.moveTaskToBack(true);
                }
            });

            b.show();
        }
    }

}

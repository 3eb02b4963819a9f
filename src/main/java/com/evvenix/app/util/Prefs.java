/*
 * Persists small app settings (token, first-run and welcome flags, terms acceptance, mission
 * total, device id) in the default SharedPreferences. Every accessor goes through getInstance,
 * which caches one SharedPreferences object, so all callers read and write the same store. Each
 * setter writes one key and commits it straight away.
 */
package com.evvenix.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Prefs {
	 /**
	  * Volatile so that the double-checked lock in getInstance never hands another thread a
	  * half-published reference.
	  */
	 private static volatile SharedPreferences mInstance = null;  
     
	    private static final String ITEM_TOKEN = "item_token";

	    private static final String ITEM_APP_FIRST_RUN = "item_app_first_run";
	    private static final String ITEM_APP_WELCOME_SHOW = "item_app_welcome_show";
	    private static final String ITEM_CGU_ACCEPT = "item_cgu_accept";
	    private static final String MISSION_TOTAL = "mission_total";

	    private static final String DEVICE_ID = "device_id";

	    /**
	     * Checks once without the lock and again inside it, so only the first caller builds the
	     * instance. The ctx passed on later calls is ignored.
	     */
	    private static SharedPreferences getInstance(Context ctx) {  
	        if (mInstance == null) {  
	            synchronized (Prefs.class) {  
	                if (mInstance == null) {  
	                    mInstance = PreferenceManager.getDefaultSharedPreferences(ctx);  
	                }  
	            }  
	        }  
	        return mInstance;  
	    }  
	
	    public static void saveToken(Context ctx, String token) {
	    	// commit() writes to disk synchronously and blocks the caller until it finishes; its
	    	// boolean result is dropped here.
	    	getInstance(ctx).edit().putString(ITEM_TOKEN, token).commit();
	    }
	    
	    public static String getToken(Context ctx) {
	    	return getInstance(ctx).getString(ITEM_TOKEN, null);
	    }
	    
	    public static void setAppFirstRun(Context ctx, boolean bFirstRun) {
	        getInstance(ctx).edit().putBoolean(ITEM_APP_FIRST_RUN, bFirstRun).commit();
	    }

	    public static boolean getAppFirstRun(Context ctx) {
	        // Defaults to true, so a fresh install counts as a first run until
	        // setAppFirstRun(false) is stored.
	        return getInstance(ctx).getBoolean(ITEM_APP_FIRST_RUN, true);
	    }
	    
	    public static void setWelcomeShow(Context ctx, boolean bShow) {
	        getInstance(ctx).edit().putBoolean(ITEM_APP_WELCOME_SHOW, bShow).commit();
	    }

	    public static boolean getWelcomeShow(Context ctx) {
	        return getInstance(ctx).getBoolean(ITEM_APP_WELCOME_SHOW, false);
	    }

	    public static void setCguAccept(Context ctx, boolean bCguAccept) {
	        getInstance(ctx).edit().putBoolean(ITEM_CGU_ACCEPT, bCguAccept).commit();
	    }

	    public static boolean isCguAccept(Context ctx) {
	        return getInstance(ctx).getBoolean(ITEM_CGU_ACCEPT, false);
	    }
	    
	    public static void setMissionTotal(Context ctx, int total) {
	        getInstance(ctx).edit().putInt(MISSION_TOTAL, total).commit();
	    }

	    public static int getMissionTotal(Context ctx) {
	        // Returns 0 when no total has been saved.
	        return getInstance(ctx).getInt(MISSION_TOTAL, 0);
	    }

	    public static void saveDeviceId(Context ctx, String deviceId) {
	    	Log.i("duo", "saveDeviceId = " + deviceId);
	        getInstance(ctx).edit().putString(DEVICE_ID, deviceId).commit();
	    }
	    
	    public static String getDeviceId(Context ctx) {
	    	return getInstance(ctx).getString(DEVICE_ID, null);
	    }
	     
}

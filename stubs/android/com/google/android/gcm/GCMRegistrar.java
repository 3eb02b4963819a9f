/*
 * Stand-in for the GCM client library (no registry serves it). It fronts the push service: the
 * checks pass, register issues a registration id for this app and keeps it in SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_REG_ID = "registration_id";
    private static final String KEY_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        String regId = context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }
}

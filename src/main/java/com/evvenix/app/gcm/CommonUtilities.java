package com.evvenix.app.gcm;

public class CommonUtilities {

    //Just use your server-side project number
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // message from server to UI
    public static final String DISPLAY_MESSAGE_ACTION = "com.evvenix.app.gcm.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
}

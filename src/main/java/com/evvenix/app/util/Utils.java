/*
 * Small static helpers: closing streams quietly, preparing a photo file location under the photo
 * cache, checking connectivity, formatting a count of seconds as HH:MM:SS, and telling web
 * addresses from local paths.
 */
package com.evvenix.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class Utils {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	
	public static void silentClose(Closeable closeable) {
		try {
			// A null argument is accepted and skipped; any IOException from close is caught and
			// dropped.
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			
		}
	}
	
	
	
	/**
	 * Deletes any existing file of that name and creates missing parent folders, but does not
	 * create the file itself. The returned file Uri therefore points at a path that does not exist
	 * yet.
	 */
	public static final Uri createPhotoFie(String fileName) {
		
		Uri uri;
		File f = new File(Constants.PHOTO_CACHE_DIR, fileName);

	    if (f.exists()) {
	     f.delete();
	    }

	    if (!f.getParentFile().exists()) {
	     f.getParentFile().mkdirs();
	    }

	    uri = Uri.fromFile(f);
	    
	    return uri;
	}

	public static boolean isNetworkAvai(Context context) {
		boolean result=true; 
				
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// A null NetworkInfo means there is no active network, and it is treated the same as
		// disconnected.
		NetworkInfo ni = cm.getActiveNetworkInfo(); 
		
		if(ni==null||!ni.isConnected()){ 
		    result=false; 
		} 
		
		return result;
		
	}
	
	
	/**
	 * Negative input gives an empty string and zero gives 00:00:00. Each part is padded to two
	 * digits, but hours of 100 or more print in full. Example: 3725 s gives 1 hour with 125 s
	 * left, then 2 minutes and 5 seconds, so 01:02:05.
	 */
	public static String formatTimeLeft(long secTime) {
		String ret = "";
		if (secTime < 0) {
			return ret;
		} else if (secTime == 0) {
			ret = new String("00:00:00");
		} else {
			StringBuffer strBuffer = new StringBuffer();
			int hours = (int)(secTime/3600); 
			if (hours > 0) {
				if (hours < 10) strBuffer.append(0).append(hours);
				else strBuffer.append(hours);
			} else {
				strBuffer.append("00");
			}
			strBuffer.append(":");
			long secLeft = secTime % 3600;
			int minute = (int)(secLeft/60);
			if (minute > 0) {
				if (minute < 10) strBuffer.append(0).append(minute);
				else strBuffer.append(minute);
			} else {
				strBuffer.append("00");
			}
			strBuffer.append(":");
			secLeft = secLeft % 60;
			if (secLeft > 0) {
				if (secLeft < 10) strBuffer.append(0).append(secLeft);
				else strBuffer.append(secLeft);
			} else {
				strBuffer.append("00");
			}
			ret = strBuffer.toString();
		}
		return ret;
	}
	
	public static boolean isHttpFile(String filePathOrHttpURL) {
		boolean result = false;
		// Only an http or https scheme at the start makes a web address.
		if(filePathOrHttpURL != null && !filePathOrHttpURL.equals("") && filePathOrHttpURL.matches("(?i)https?://.*")) {
			result = true;
		}
		return result;
	}
}

/*
 * Holds app-wide integer codes and the external-storage paths for cached files. Every member is a
 * static constant, so both paths are worked out once, when the class first loads.
 */
package com.evvenix.app.util;

import android.os.Environment;

import java.io.File;

public class Constants {
	
	/**
	 * The integer codes are grouped by prefix. Every REQ_CODE value is distinct, so code that
	 * switches on them never matches two cases.
	 */
	public static final int REQ_CODE_DEF = -1;
	public static final int REQ_CODE_FROM_TAKE_MISSION = 1;
	public static final int REQ_CODE_FROM_TAKE_PHOTO = 3;
	public static final int REQ_CODE_FROM_LETSGO = 4;
	public static final int REQ_CODE_FOR_INIT = 5;
	public static final int REQ_CODE_FOR_CGU = 6;
	public static final int REQ_CODE_MY_PROFILE = 7;
	public static final int REQ_CODE_DAKER = 8;
	public static final int REQ_CODE_MY_MONEY = 9;
	public static final int REQ_CODE_MY_MISSION_LIST = 18;
	public static final int REQ_CODE_MISSION_LIST_TWITTER = 21;
	public static final int REQ_CODE_MISSION_LIST_FACEBOOK = 22;
	public static final int REQ_CODE_MY_MISSION = 2;
	public static final int REQ_CODE_MISSION_LIST = 16;
	public static final int REQ_CODE_MISSION_DETAIL = 17;
	public static final int REQ_CODE_MISSION_TASK = 19;
	public static final int REQ_CODE_MISSION_TASK_ITEM = 20;
	
	public static final int FROM_TAG_TC = 1;
	public static final int FROM_TAG_LOGIN = 2;
	
	/**
	 * Evaluates to 1048577 (0x100001), well above every other code here.
	 */
	public static final int ACTIVITY_MISSION_CANCEL = 0x100000 + 1;
	
	
	private static final String CACHE_DIR_NAME = "dak";
	private static final String PHOTO_DIR_NAME = "photo";
	
	
	/**
	 * The public Downloads directory plus the dak folder. Nothing here creates the folder on disk.
	 */
	public static final String FILE_CACHE_ROOT_DIR  = 
    			Environment.getExternalStoragePublicDirectory(
    				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + CACHE_DIR_NAME ;
	
	/**
	 * The photo subfolder under the cache root. Utils.createPhotoFie creates it when it is first
	 * needed.
	 */
	public static final String PHOTO_CACHE_DIR  = 
    		FILE_CACHE_ROOT_DIR + File.separator + PHOTO_DIR_NAME;

}

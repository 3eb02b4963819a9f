/*
 * Caches the signed-in user's name, email, icon URL and session id in one SQLite table, with the
 * password column left null. One shared helper opens a writable database once. saveLoginProfile
 * clears the table before inserting, while saveRegisterUserInfo adds a row without clearing it.
 * getSessionId and getEmail read the first row the query returns, and cleanUserInfo empties the
 * table.
 */
package com.evvenix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evvenix.app.pojo.RegisterInfo;
import com.evvenix.app.pojo.UserProfile;

public class UserInfoDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "UserInfoDbHelper";
	
	private static final String DB_NAME = "user_info";
	/**
	 * Raising this makes onUpgrade drop the table, so a stored session is lost and the user must
	 * sign in again.
	 */
	private static final int DB_VERSION = 2;
	private static final String USER_TABLE_NAME = "t_user_info";
	
	private static UserInfoDbHelper mInstance = null;
	private SQLiteDatabase mDatabase;
	private Context mContext;
	
	/**
	 * Double-checked lazy creation; later calls get the same helper whatever context they pass.
	 */
	public static UserInfoDbHelper getInstance(Context context) {
		if (mInstance == null) {
			synchronized(UserInfoDbHelper.class) {
				if (mInstance == null) {
					mInstance = new UserInfoDbHelper(context);
				}
			}
		}
		
		return mInstance;
	}
	
	private UserInfoDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
		// Opening here runs onCreate or onUpgrade on the first getInstance call.
		mDatabase = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + USER_TABLE_NAME +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				UserInfoColumns.FIRST_NAME + " TEXT," +
				UserInfoColumns.LAST_NAME + " TEXT," +
				UserInfoColumns.PASSWORD + " TEXT," +
				UserInfoColumns.EMAIL + " TEXT," +
				UserInfoColumns.ICON_URL + " TEXT," +
				UserInfoColumns.SESSION_ID + " TEXT)";
		
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE_NAME);
			onCreate(db);
		}
	}

	
	public void saveRegisterUserInfo(RegisterInfo registerInfo, String sessionId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(UserInfoColumns.FIRST_NAME, registerInfo.getFirstName());
		contentValues.put(UserInfoColumns.LAST_NAME, registerInfo.getLastName());
		// The password is never kept on the device; nothing reads it back.
		contentValues.putNull(UserInfoColumns.PASSWORD);
		contentValues.put(UserInfoColumns.EMAIL, registerInfo.getEmail());
		// A new registration has no icon yet, so an empty string is stored rather than null.
		contentValues.put(UserInfoColumns.ICON_URL, "");
		contentValues.put(UserInfoColumns.SESSION_ID, sessionId);
		
		// No earlier row is removed, and the getters read whichever row the query returns first.
		mDatabase.insert(USER_TABLE_NAME, UserInfoColumns.EMAIL, contentValues);
	}
	
	
	/*
	 * Cache the user's login info after login, replacing any previous one.
	 */
	public void saveLoginProfile(UserProfile userProfile, String session_id, String email, String password) {
		// After this the table holds just the row inserted below.
		mDatabase.delete(USER_TABLE_NAME, null, null); //clean old login info
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(UserInfoColumns.FIRST_NAME, userProfile.getUser().getFirstName());
		contentValues.put(UserInfoColumns.LAST_NAME, userProfile.getUser().getLastName());
		// The password argument is accepted but not stored.
		contentValues.putNull(UserInfoColumns.PASSWORD);
		contentValues.put(UserInfoColumns.EMAIL, email);
		contentValues.put(UserInfoColumns.ICON_URL, userProfile.getUser().getIconUrl());
		contentValues.put(UserInfoColumns.SESSION_ID, session_id);
		
		mDatabase.insert(USER_TABLE_NAME, UserInfoColumns.EMAIL, contentValues);
	}
	
	public void cleanUserInfo() {
		mDatabase.delete(USER_TABLE_NAME, null, null);
	}
	
	public Cursor getCurrentUserInfo() {
		// Returns all columns of every row; the caller must close the cursor.
		Cursor c = mDatabase.query(USER_TABLE_NAME, null, null, null, null, null, null);
		return c;
	}
	
	public String getSessionId() {
		Cursor c = mDatabase.query(USER_TABLE_NAME, new String[]{ UserInfoColumns.SESSION_ID }, null, null, null, null, null);
		if (c == null) return null;
		
		int count = c.getCount();
		// An empty table, as after cleanUserInfo, gives null.
		if (count < 1) {
			c.close();
			return null;
		} else {
			String sessionId = null;
			c.moveToFirst();
			sessionId = c.getString(0);
			c.close();
			
			return sessionId;
		}
	}
	
	public String getEmail() {
		// Same first-row read as getSessionId, for the email column.
		Cursor c = mDatabase.query(USER_TABLE_NAME, new String[]{ UserInfoColumns.EMAIL }, null, null, null, null, null);
		if (c == null) return null;
		
		int count = c.getCount();
		if (count < 1) {
			c.close();
			return null;
		} else {
			String ret = null;
			c.moveToFirst();
			ret = c.getString(0);
			c.close();
			
			return ret;
		}
	}
	
	private static class UserInfoColumns implements BaseColumns {
		public static final String FIRST_NAME = "first_name";
		public static final String LAST_NAME = "last_name";
		public static final String PASSWORD = "password";
		public static final String EMAIL = "email";
		public static final String ICON_URL = "icon_url";
		public static final String SESSION_ID = "session_id";
	}
}

/*
 * Holds the server address, endpoint paths, header names and JSON keys that the app's HTTP code
 * shares, plus helpers that build request URLs and copy a profile response into a UserProfile.
 * fixRequestUrl joins HOST and a path into a URL. fixMissionDetailWebUrl builds on it to fill a
 * mission id into a page template. parseUserProfile reads the application settings, the nested
 * user object and the payment-method array. The constants are sent and read as plain strings, so
 * header names and RESP_ keys have to match what the server uses.
 */
package com.evvenix.app.http;

import android.util.Log;

import com.evvenix.app.pojo.UserProfile;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {

	private static final String TAG = "HttpUtils";
	
	/**
	 * Read once when the class is initialized, with the system property evvenix.host overriding
	 * the default. Every path here starts with "/", so this value should carry the scheme and host
	 * with no trailing slash.
	 */
	public static final String HOST = System.getProperty("evvenix.host", "https://server.example");
	
	/**
	 * Each path is appended to HOST by fixRequestUrl. ServerUtilities posts to
	 * ENTRY_DEVICE_REGISTER.
	 */
	public static final String ENTRY_USER_REGISTER = "/rest/user/register";
	public static final String ENTRY_DEVICE_REGISTER = "/rest/device/register";
	public static final String ENTRY_FORGET_PASSWORD = "/rest/user/getpassword";
	public static final String ENTRY_USER_LOGIN = "/rest/auth/login";
	public static final String ENTRY_USER_LOGOUT = "/rest/auth/logout";
	public static final String ENTRY_UPDATE_PROFILE = "/rest/user/updateprofile";
	public static final String ENTRY_GET_USER_PROFILE = "/rest/user/profile";
	
	public static final String ENTRY_GET_MISSIONS = "/rest/mission/list";
	public static final String ENTRY_GET_MY_MISSIONS = "/rest/mission/mynew";
	public static final String ENTRY_TAKE_MISSION = "/rest/mission/take";
	public static final String ENTRY_DROP_MISSION = "/rest/mission/drop";
	public static final String ENTRY_GET_MISSION_STATUS = "/rest/mission/get";
	public static final String ENTRY_SUBMIT_MISSION = "/rest/mission/submit";
	
	public static final String ENTRY_GET_MISSION_DETAIL = "/rest/mission/detailnew";
	
	public static final String ENTRY_GET_DAKER_WEB = "/dak/control/dakersinfo";
	public static final String ENTRY_GET_MY_MONEY_WEB = "/dak/control/accountinfo";
	
	public static final String ENTRY_GET_DISTRICTS = "/rest/mission/districts";
	
	/**
	 * The literal "?1" is the placeholder that fixMissionDetailWebUrl replaces with the mission
	 * id. The "?" before missionId starts the query string and stays, because only the
	 * two-character "?1" is matched.
	 */
	public static final String ENTRY_MISSION_DETAIL_WEB = "/dak/control/missioninfo?missionId=?1";
	
	
	/**
	 * The H_ values are used as HTTP request header names; ServerUtilities adds TOKEN,
	 * REGISTRATION_ID and DEVICE_TYPE with addRequestProperty. H_DEVICE_TYPE_VALUE is the value
	 * sent with DEVICE_TYPE.
	 */
	public static final String H_TOKEN = "TOKEN";
	public static final String H_EMAIL = "EMAIL";
	public static final String H_INVITATION_CODE = "INVITATION_CODE";
	public static final String H_PASSWORD = "PASSWORD";
	public static final String H_USER_EMAIL = "EMAIL_ADDRESS";
	public static final String H_DEVICE_ID = "DEVICE_ID";
	public static final String H_REGISTRATION_ID = "REGISTRATION_ID";
	public static final String H_DEVICE_TYPE = "DEVICE_TYPE";
	public static final String H_DEVICE_TYPE_VALUE = "DEVICE_ANDROID";
	public static final String H_USER_LOGIN_ID = "USER_LOGIN_ID";
	public static final String H_SESSION_ID = "SESSION_ID";
	public static final String H_LAT = "LAT";
	public static final String H_LNG = "LNG";
	public static final String H_MISSION_ID = "MISSION_ID";
	public static final String H_FIRST_NAME = "FIRST_NAME";
	public static final String H_LAST_NAME = "LAST_NAME";
	public static final String H_BIRTH_DATE = "BIRTH_DATE";
	public static final String H_GENDER = "GENDER";
	public static final String H_PROFESSION = "PROFESSION";
	public static final String H_HOME_DISTRICT = "HOME_DISTRICT";
	public static final String H_WORK_DISTRICT = "WORK_DISTRICT";
	public static final String H_GEO_ID = "GEO_ID";
	public static final String ACCOUNT_TYPE_BANK = "BANK_TRANSFER";
	public static final String ACCOUNT_TYPE_PAYPAL = "PAYPAL";
	
	
	/**
	 * Compared against the string found under RESP_STATUS in a response, as
	 * ServerUtilities.parseResponse does.
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_FAIL = "FAIL";
	public static final String STATE_YES = "Y";
	public static final String STATE_NO = "N";
	
	/**
	 * The RESP_ keys name JSON fields read with optString. A mismatched key does not fail; it just
	 * yields "".
	 */
	public static final String RESP_STATUS = "status";
	public static final String RESP_DEVICE_ID = "deviceId";
	public static final String RESP_SESSION_ID = "sessionId";
	public static final String RESP_USER_LOGID_ID = "userLoginId";
	public static final String RESP_FIRST_NAME = "firstName";
	public static final String RESP_LAST_NAME = "lastName";
	public static final String RESP_BIRTH_DATE = "birthDate";
	public static final String RESP_GENDER = "gender";
	public static final String RESP_EMAIL_ADDRESS = "emailAddress";
	public static final String RESP_PASSWORD = "password";
	
	public static final String RESP_USER = "user";

	public static final String RESP_NAME = "name";
	public static final String RESP_ADDRESS = "address";
	public static final String RESP_LONGITUDE = "longitude";
	public static final String RESP_LATITUDE = "latitude";
	
	public static final String RESP_DISTANCE = "distance";
	public static final String RESP_MISSION_ID = "missionId";
	public static final String RESP_MISSIONS = "missions";
	public static final String RESP_MISSION = "mission";
	public static final String RESP_MISSION_NAME = "missionName";
	public static final String RESP_DESC = "description";
	public static final String RESP_MISSION_TYPE_ID = "missionTypeId";
	public static final String RESP_ICON = "icon";
	public static final String RESP_NOTIFICATION = "notification";
	public static final String RESP_GEO_LOCALIZATION = "geoLocalization";
	public static final String RESP_DROPED_MISSIONS = "droped_missions";
	public static final String RESP_FINISHED_MISSIONS = "finished_missions";
	public static final String RESP_VERIFYING_MISSIONS = "verifying_missions";
	public static final String RESP_ONGOING_MISSIONS = "ongoing_missions";
	
	public static final String RESP_FROM_DATE = "fromDate";
	public static final String RESP_THRU_DATE = "thruDate";
	public static final String RESP_CREATED_DATA = "createdDate";
	public static final String RESP_STATUS_ID = "statusId";
	
	/**
	 * RESP_DAK_PT and RESP_REWARD2 name the same "loyaltyPoints" field.
	 */
	public static final String RESP_DAK_PT = "loyaltyPoints";
	public static final String RESP_REWARD = "reward";
	public static final String RESP_TOTAL = "total";
	public static final String RESP_PAYMENT = "payment";
	
	public static final String RESP_REWARD2 = "loyaltyPoints";
	public static final String RESP_REWARD_TYPE_ID = "rewardTypeId";
	public static final String RESP_REWARD_UOM_ID = "rewardUomId";
	
	public static final String RESP_QUESTIONS = "questions";
	public static final String RESP_QUESTION_TYPE_ID = "questionTypeId";
	public static final String RESP_QUESTION_ID = "questionId";
	public static final String RESP_SEQUENCE_NUM = "sequenceNum";
	public static final String RESP_NEXT_ID = "nextQuestionId";
	public static final String RESP_ICON_URL = "iconUrl";
	public static final String RESP_CHOICES = "choices";
	public static final String RESP_CHOICE_ID = "choiceId";
	public static final String RESP_TIME_LIMIT = "timelimit";
	public static final String RESP_UOM_ID = "uomId";
	public static final String RESP_PAYMENT_METHODS = "paymentMethods";
	public static final String RESP_PAYMENT_METHOD_TYPE_ID = "paymentMethodTypeId";
	public static final String RESP_PAYMENT_METHOD_ID = "paymentMethodId";
	public static final String RESP_ACCOUNT = "account";
	public static final String RESP_BANK_CODE = "bankCode";
	public static final String RESP_IS_DEFAULT = "isDefault";
	
	public static final String RESP_DEFAULT_PAYMENT_METHOD_ID = "defaultPaymentMethodId";
	public static final String RESP_AMOUNT = "amount";
	
	public static final String RESP_PARTY_ID = "partyId";
	public static final String RESP_PARTY_NAME = "partyName";
	
	
	public static final String DATA_ANSWER = "answer";
	/**
	 * Holds the same "questionId" key as RESP_QUESTION_ID.
	 */
	public static final String DATA_QUESTION_ID = "questionId";
	public static final String DATA_COMMENTS = "comments";
	public static final String DATA_ANSWERS = "answers";
	
	public static final String MISSION_STATE_OPENED = "MS_OPENED";
	public static final String MISSION_STATE_STARTED = "MS_STARTED";
	public static final String MISSION_STATE_VERIFYING = "MS_VERIFYING";
	/**
	 * MISSION_STATE_VALIDATED holds "MS_FINISHED", not a string derived from its own name.
	 */
	public static final String MISSION_STATE_VALIDATED = "MS_FINISHED";
	
	public static final String QUESTION_SINGLE_CHOICE = "SC_QUESTION";
	public static final String QUESTION_MULTI_CHOICE = "MC_QUESTION";
	public static final String QUESTION_OPEN = "OPEN_QUESTION";
	public static final String QUESTION_PHOTO = "PHOTO_QUESTION";
	
	public static final String VISIBLE = "visible";
	
	
	public static URL fixRequestUrl(String host, String path) {
		URL url = null;
		try {
			url = new URL(host + path);
		} catch (Exception e) {
			// malformed url: null is returned
		}
		Log.d(TAG, "url : " + url);
		return url;
	}
	
	public static String fixMissionDetailWebUrl(String missionId) {
		String url = fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_MISSION_DETAIL_WEB).toString();
		url = url.replace("?1", missionId);
		return url;
	}
	
	
	
	
	public static void parseUserProfile(JSONObject user, UserProfile userProfile) throws Exception {
		// The application settings are read from the top level of the object, while the personal
		// fields come from the nested "user" object.
		UserProfile.Application application = new UserProfile.Application();
		application.setGeoLocalization(user.optString(HttpUtils.RESP_GEO_LOCALIZATION));
		application.setNotification(user.optString(HttpUtils.RESP_NOTIFICATION));
		
		userProfile.setApplication(application);
		
		
		UserProfile.User userInfo = new UserProfile.User();
		JSONObject userObj = user.optJSONObject(HttpUtils.RESP_USER);
		// optString returns "" for a missing key, so absent fields become empty strings on the
		// profile rather than null.
		userInfo.setLastName(userObj.optString(HttpUtils.RESP_LAST_NAME));
		userInfo.setSessionId(userObj.optString(HttpUtils.RESP_SESSION_ID));
		userInfo.setUserLoginId(userObj.optString(HttpUtils.RESP_USER_LOGID_ID));
		userInfo.setEmailAddress(userObj.optString(HttpUtils.RESP_EMAIL_ADDRESS));
		userInfo.setIconUrl(userObj.optString(HttpUtils.RESP_ICON_URL));
		userInfo.setGender(userObj.optString(HttpUtils.RESP_GENDER));
		userInfo.setBirthDate(userObj.optString(HttpUtils.RESP_BIRTH_DATE));
		userInfo.setFirstName(userObj.optString(HttpUtils.RESP_FIRST_NAME));
		userInfo.setAmount(userObj.optString(HttpUtils.RESP_AMOUNT));
		userInfo.setCreatedDate(userObj.optString(HttpUtils.RESP_CREATED_DATA));
		userInfo.setDakPt(userObj.optString(HttpUtils.RESP_DAK_PT));
		
		userProfile.setUser(userInfo);
		
		
		// If "paymentMethods" is missing or not an array, the profile's list is set to null rather
		// than an empty list, so readers must check for null.
		JSONArray methods = user.optJSONArray(HttpUtils.RESP_PAYMENT_METHODS);
		if (methods != null) {
			// Sized to the array length, since the loop adds exactly one PayMethod per element.
			List<UserProfile.PayMethod> payMethodList = new ArrayList<UserProfile.PayMethod>(
					methods.length());
			for (int i = 0; i < methods.length(); ++i) {
				JSONObject m = methods.optJSONObject(i);
				UserProfile.PayMethod pm = new UserProfile.PayMethod();
				
				pm.setPaymentMethodTypeId(m.optString(HttpUtils.RESP_PAYMENT_METHOD_TYPE_ID));
				pm.setPaymentMethodId(m.optString(HttpUtils.RESP_PAYMENT_METHOD_ID));
				pm.setAccount(m.optString(HttpUtils.RESP_ACCOUNT));
				pm.setBankCode(m.optString(HttpUtils.RESP_BANK_CODE));
				pm.setIsDefault(m.optString(HttpUtils.RESP_IS_DEFAULT));
				
				payMethodList.add(pm);
			}
			userProfile.setPayMethodList(payMethodList);
		}
		else {
			userProfile.setPayMethodList(null);
		}
		
		
	}
}

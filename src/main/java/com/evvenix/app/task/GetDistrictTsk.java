/*
 * Fetches the district list from the server and returns a success flag, the server's description
 * and the parsed districts through OnGetDistrictResult. doInBackground sends a GET with the token
 * header and reads the body only on HTTP 200. parseResponse builds mDistList, and onPostExecute
 * passes it to the callback. On success the list begins with a placeholder entry whose geo id is
 * empty and whose name is None.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.District;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDistrictTsk extends BaseTask<Void, Void, Void> {

    private static final String TAG = "GetDistrictTsk";
    
    private OnGetDistrictResult mCallback;
    private boolean mResult;
    private String mDescription;
    private List<District> mDistList;

    public void setCallback(OnGetDistrictResult callback) {
        mCallback = callback;
    }
    
    public GetDistrictTsk(Context context) {
        super(context, TAG);
        // These defaults mean a failed or non-200 request reports false, a null description and an
        // empty list, never a null one.
        mResult = false;
        mDescription = null;
        mDistList = new ArrayList<District>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        
        OkHttpClient client = new OkHttpClient();
        
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_GET_DISTRICTS));
        
        fillupHttpHeader();
                
        InputStream is = null;
        
        try {
            mConn.setRequestMethod("GET");
            
            int statusCode = mConn.getResponseCode();
            Log.i(TAG, "statusCode : " + statusCode);
            
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            
            is = mConn.getInputStream();
            String respContent = readResponse(is);
            
            parseResponse(respContent);
            
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            Utils.silentClose(is);
            closeHttpConnection();
        }
        
        return null;
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        closeHttpConnection();
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        if (mCallback != null && !isCancelled()) {
            mCallback.getDistrictResult(mResult, mDescription, mDistList);
        }
    }


    @Override
    protected void fillupHttpHeader() {
        mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
        mConn.addRequestProperty("GEO_ID", null);
    }


    @Override
    protected void parseResponse(String content) throws Exception {
        JSONObject root = new JSONObject(content);
        Log.e(TAG, "content : " + content);
        
        String status = root.optString("status");
        // Read before the status check, so the description is passed along even when the status is
        // FAIL or unrecognised. optString gives an empty string when the key is absent.
        mDescription = root.optString("description");
        
        if ((status == null || status.equals("")) || status.equals(JSONObject.NULL)) {
            mResult = false;
        } else {
            if(status.equals("OK")) {
                // Success needs both status OK and a districts array. If the array is missing, the
                // result is false and the list stays empty.
                JSONArray array = root.optJSONArray("districts");
                if (array == null || array.equals(JSONObject.NULL)) {
                    mResult = false;
                } else {
                    // leading entry standing for "no district selected"
                    District defaultDistrict = new District();
                    defaultDistrict.setGeoId("");
                    defaultDistrict.setGeoName("None");
                    mDistList.add(defaultDistrict);
                    
                    // Stopping on cancel leaves a partial list, but onPostExecute skips the
                    // callback once the task is cancelled. Example: two server entries give three
                    // items, None first, then both districts in server order.
                    for (int i = 0; i < array.length() && !isCancelled(); i++) {
                        JSONObject jObject = array.optJSONObject(i);
                        
                        District district = new District();
                        district.setGeoId(jObject.optString("geoId"));
                        district.setGeoName(jObject.optString("geoName"));
                        
                        mDistList.add(district);
                    }
                    mResult = true;
                }

            } else {
                mResult = false;
            }
        }
    }
    
    public interface OnGetDistrictResult {

        void getDistrictResult(boolean result, String description, List<District> districts);
        
    }

}

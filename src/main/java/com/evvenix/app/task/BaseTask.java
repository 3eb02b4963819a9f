package com.evvenix.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Base of the network tasks. A subclass opens mConn in doInBackground, fills its headers through
 * fillupHttpHeader, reads the answer with readResponse and hands it to parseResponse.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final String mTag;

	protected Context mContext;

	protected HttpURLConnection mConn;

	public BaseTask(Context context, String tag) {
		mContext = context;
		mTag = tag;
	}

	@Override
	protected Result doInBackground(Params... params) {
		Log.i(mTag, "doInBackground");
		return null;
	}

	protected abstract void fillupHttpHeader();

	protected abstract void parseResponse(String content) throws Exception;

	protected String readResponse(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	protected void closeHttpConnection() {
		if (mConn != null) {
			mConn.disconnect();
			mConn = null;
		}
	}
}

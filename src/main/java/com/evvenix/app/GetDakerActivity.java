/*
 * Shows a web page whose URL HttpUtils builds from its host and an entry path. Loading, error and
 * retry states work as in the other web screens. An extra operation layout appears only after a
 * successful load. The navi2* hooks from OptionBaseActivity route to the other main screens.
 * navi2Home returns a result code to the caller instead of starting a screen.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.widget.MyWebView;

public class GetDakerActivity extends OptionBaseActivity implements MyWebView.OnPageLoadListener, View.OnClickListener {

	private static final String TAG = "GetDakerActivity";
	
	private MyWebView mWebView;
	private TextView mRetryTxt;
	private ProgressBar mLoadingPb;
	private View mOpLayout;
	
	public static void trigger(final Activity act, int requestCode){
		Intent i = new Intent(act, GetDakerActivity.class);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		act.startActivityForResult(i, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so its views already exist when the parent's
		// onCreate runs.
		setContentView(R.layout.get_daker_layout);
		super.onCreate(savedInstanceState);
		initUI();
		loadWebData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(GetDakerActivity.this);
	}
	
	private void initUI(){
		((TextView)findViewById(R.id.title)).setText(R.string.daker_title);
		mWebView = (MyWebView)findViewById(R.id.daker_web);
		mRetryTxt = (TextView)findViewById(R.id.retry);
		mLoadingPb = (ProgressBar)findViewById(android.R.id.progress);
		mOpLayout = findViewById(R.id.op_layout);
		
		// Hidden until onPageFinished; on error, the operation layout stays hidden.
		mWebView.setVisibility(View.GONE);
		mOpLayout.setVisibility(View.GONE);
		mWebView.setCallback(this);
		
		mRetryTxt.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	private void loadWebData(){
		// The URL is rebuilt from HttpUtils on each call, retries included.
		mWebView.setUrl(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_GET_DAKER_WEB).toString());
		Log.i(TAG, "mWebView.getUrl() = "+mWebView.getUrl());
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		mLoadingPb.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mOpLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode,
			String description, String failingUrl) {
		mLoadingPb.setVisibility(View.GONE);
		mRetryTxt.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.retry:
			retry();
			break;
		case R.id.back:
			// Finishes directly without setting a result.
			finish();
			break;
		}
	}
	
	/**
	 * Resets the loading state first, so a new error or success starts from the same views as the
	 * first load.
	 */
	private void retry(){
		mLoadingPb.setVisibility(View.VISIBLE);
		mRetryTxt.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
		loadWebData();
	}
	
	@Override
	protected void navi2Home() {
		// ACTIVITY_NAVI is returned to the caller instead of starting a screen; callers must
		// test for it.
		setResult(ACTIVITY_NAVI);
		finish();
	}

	/**
	 * The following hooks open another screen for a result with its own request code; this screen
	 * stays below it.
	 */
	@Override
	protected void navi2MyProfile() {
		UserProfileActivity.triggerOutside(GetDakerActivity.this, null, Constants.REQ_CODE_MY_PROFILE);
	}

	@Override
	protected void navi2MyMoney() {
		MyMoneyActivity.trigger(GetDakerActivity.this, Constants.REQ_CODE_MY_MONEY);
	}

	@Override
	protected void navi2MyMission() {
		MyMissionActivity.trigger(GetDakerActivity.this, Constants.REQ_CODE_MY_MISSION);
	}

	/**
	 * Empty: selecting it leaves this screen as it is.
	 */
	@Override
	protected void navi2Dakers() {
	}
}

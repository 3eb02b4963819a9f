/*
 * Shows the money page in a MyWebView whose URL is built by HttpUtils, keeping the page hidden
 * behind a progress bar until it finishes loading. MyWebView's callbacks drive the screen state:
 * onPageFinished reveals the page, and onReceivedError shows the retry text instead. retry returns
 * to the loading state and hands the same URL to the web view again.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.widget.MyWebView;

public class MyMoneyActivity extends OptionBaseActivity implements MyWebView.OnPageLoadListener, View.OnClickListener {

	private static final String TAG = MyMoneyActivity.class.getSimpleName();

	public static void trigger(Activity act, int requestCode) {
		Intent i = new Intent(act, MyMoneyActivity.class);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		act.startActivityForResult(i, requestCode);
	}

	private TextView mTitleNameTxt;
	private TextView mRetryTxt;

	private ProgressBar mLoadingPb;

	private MyWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class can find the option bar views.
		setContentView(R.layout.my_money_layout);
		super.onCreate(savedInstanceState);
		initUI();
		loadWebData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(this);
	}

	private void initUI() {
		mTitleNameTxt = (TextView) findViewById(R.id.title);
		mTitleNameTxt.setText(R.string.my_money_title);
		mWebView = (MyWebView) findViewById(R.id.my_money_web);
		mRetryTxt = (TextView) findViewById(R.id.retry);
		mLoadingPb = (ProgressBar) findViewById(android.R.id.progress);
		// Stays hidden until onPageFinished, so only the progress bar shows while loading.
		mWebView.setVisibility(View.GONE);
		mWebView.setCallback(this);
		mRetryTxt.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void loadWebData() {
		// The URL is rebuilt from HttpUtils.HOST and the money entry on each call, so a retry
		// hands the same address to the web view again.
		mWebView.setUrl(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_GET_MY_MONEY_WEB).toString());
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mLoadingPb.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The web view stays hidden on error, leaving only the retry text visible.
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
			finish();
			break;
		default:
			break;
		}
	}

	private void retry() {
		mLoadingPb.setVisibility(View.VISIBLE);
		mRetryTxt.setVisibility(View.GONE);
		// Hidden again so the page is not shown until the next onPageFinished.
		mWebView.setVisibility(View.GONE);
		loadWebData();
	}

	@Override
	protected void navi2Home() {
		setResult(ACTIVITY_NAVI);
		finish();
	}

	@Override
	protected void navi2MyProfile() {
		UserProfileActivity.triggerOutside(this, null, Constants.REQ_CODE_MY_PROFILE);
	}

	@Override
	protected void navi2MyMoney() {
		// NA
	}

	@Override
	protected void navi2MyMission() {
		MyMissionActivity.trigger(this, Constants.REQ_CODE_MY_MISSION);
	}

	@Override
	protected void navi2Dakers() {
		GetDakerActivity.trigger(this, Constants.REQ_CODE_DAKER);
	}
}

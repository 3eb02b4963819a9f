/*
 * Shows the terms page from a bundled HTML asset and reports acceptance to the caller as the
 * activity result. loadCguData hides everything except a progress bar and starts loading.
 * MyWebView then calls onPageFinished, which reveals the page, or onReceivedError, which shows a
 * retry link. The accept and reject buttons appear only if Prefs says the terms are not yet
 * accepted. mIsAccept, set by loading and by the buttons, is read in finish, so every exit reports
 * RESULT_OK or RESULT_CANCELED from it.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.widget.MyWebView;

public class CguActivity extends FragmentActivity implements MyWebView.OnPageLoadListener, View.OnClickListener {

	private static final String TAG = "CguActivity";
	
	private static final String EXTRA_REQ_CODE = "extra_req_code";
	private static final String EXTRA_FROM_TAG = "extra_from_tag";
	
	private int mReqCode;
	private int mFromTag;
	/**
	 * Read from Prefs on each load and overwritten by the buttons; finish uses it to pick the
	 * result.
	 */
	private boolean mIsAccept;
	
	private MyWebView mWebView;
	private View mOpLayout;
	private ProgressBar mLoadingPb;
	private TextView mRetryTxt;
	private Button mConfirmBtn, mRejectBtn;
	
	/**
	 * reqCode is both stored as an extra and used as the request code that comes back to
	 * activity's onActivityResult.
	 */
	public static void trigger(final Activity activity, int reqCode, int fromTag){
		Intent i = new Intent(activity, CguActivity.class);
		i.putExtra(EXTRA_REQ_CODE, reqCode);
		i.putExtra(EXTRA_FROM_TAG, fromTag);
		activity.startActivityForResult(i, reqCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getData();
		setContentView(R.layout.cgu_layout);
		initUI();
		loadCguData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(CguActivity.this);
	}
	
	private void getData(){
		Intent i = getIntent();
		mReqCode = i.getIntExtra(EXTRA_REQ_CODE, Constants.REQ_CODE_DEF);
		mFromTag = i.getIntExtra(EXTRA_FROM_TAG, -1);
	}
	
	private void initUI(){
		// FROM_TAG_LOGIN and FROM_TAG_TC select the title; any other value, including the -1
		// default, keeps the layout's title.
		if(mFromTag == Constants.FROM_TAG_LOGIN){
			((TextView)findViewById(R.id.title)).setText(R.string.gcu_title);
		}else if(mFromTag == Constants.FROM_TAG_TC){
			((TextView)findViewById(R.id.title)).setText(R.string.tc_title);
		}
		// With the back button hidden, the system back key still finishes the screen through the
		// default handling, and so through the overridden finish below.
		findViewById(R.id.back).setVisibility(View.GONE);
		mOpLayout = findViewById(R.id.op_layout);
		mWebView = (MyWebView)findViewById(R.id.cgu_web);
		mLoadingPb = (ProgressBar)findViewById(android.R.id.progress);
		mRetryTxt = (TextView)findViewById(R.id.retry);
		mConfirmBtn = (Button)findViewById(R.id.cgu_confirm);
		mRejectBtn = (Button)findViewById(R.id.cgu_reject);
		
		mRetryTxt.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		mRejectBtn.setOnClickListener(this);
	}
	
	private void loadCguData(){
		// Re-read on every load, retries included, so an acceptance stored elsewhere hides the
		// buttons.
		mIsAccept = Prefs.isCguAccept(this);
		mOpLayout.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
		mRetryTxt.setVisibility(View.GONE);
		mLoadingPb.setVisibility(View.VISIBLE);
		mWebView.setCallback(this);
		mWebView.loadUrl("file:///android_asset/cgu.html");
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		mLoadingPb.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		// Already accepted: the page is read-only, and leaving it returns RESULT_OK.
		if(mIsAccept){
			mOpLayout.setVisibility(View.GONE);
		}else{
			mOpLayout.setVisibility(View.VISIBLE);
		}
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
			loadCguData();
			break;
		case R.id.cgu_confirm:
			// Persisted before finish, so the result is RESULT_OK and later loads hide the
			// buttons.
			Prefs.setCguAccept(this, true);
			mIsAccept = true;
			finish();
			break;
		case R.id.cgu_reject:
			// Only the result is affected; the stored preference is left as it is.
			mIsAccept = false;
			finish();
			break;
		case R.id.back:
			finish();
			break;
		}
	}
	
	/**
	 * Every exit passes through here, and setResult must precede super.finish for the caller to
	 * receive it.
	 */
	@Override
	public void finish() {
		if(mIsAccept){
			setResult(RESULT_OK);
		}else{
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}
	
}

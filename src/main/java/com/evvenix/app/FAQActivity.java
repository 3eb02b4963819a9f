/*
 * Shows the bundled FAQ page with a progress bar and a retry link. Its back button is handled by
 * BaseActivity through super.onClick, which injects a back key. onBackPressed is overridden to
 * finish, so that key, like the system one, closes the screen.
 */
package com.evvenix.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.widget.MyWebView;

public class FAQActivity extends BaseActivity implements MyWebView.OnPageLoadListener{

	private MyWebView mWebview;
	private ProgressBar mLoadingPb;
	private TextView mRetryTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initUI looks up its views.
		setContentView(R.layout.faq_layout);
		
	    initUI();
		loadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(FAQActivity.this);
	}
	
	private void initUI(){
		((TextView)findViewById(R.id.title)).setText(R.string.btn_faq);
		mWebview = (MyWebView)findViewById(R.id.faq_web);
		mLoadingPb = (ProgressBar)findViewById(android.R.id.progress);
		mRetryTxt = (TextView)findViewById(R.id.retry);
		mRetryTxt.setOnClickListener(this);
		// The callback is set once here, so loadData can be re-run by retry without setting it
		// again.
		mWebview.setCallback(this);
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	private void loadData(){
		mWebview.setVisibility(View.GONE);
		mRetryTxt.setVisibility(View.GONE);
		mLoadingPb.setVisibility(View.VISIBLE);
		mWebview.setUrl("file:///android_asset/faq.html");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.retry:
			loadData();
			break;

		}
		// Delegated so BaseActivity handles R.id.back, whose listener initUI set.
		super.onClick(v);
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		mLoadingPb.setVisibility(View.GONE);
		mWebview.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode,
			String description, String failingUrl) {
		mLoadingPb.setVisibility(View.GONE);
		mRetryTxt.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		// Replaces BaseActivity's empty handler, so both back paths close this screen.
		finish();
	}
}

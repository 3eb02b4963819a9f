/*
 * Forwards page-finished and load-error events from its own WebViewClient to one listener set
 * through setCallback. It loads URLs with the stored token and session id as request headers. The
 * client is installed in the constructor, so a later setWebViewClient call would replace it and
 * end the forwarding.
 */
package com.evvenix.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.util.Prefs;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView that reports page loads to one OnPageLoadListener and loads server pages with the
 * headers the tasks send, so the server knows the user.
 */
public class MyWebView extends WebView {

	public interface OnPageLoadListener {
		void onPageFinished(WebView webView, String url);

		void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);
	}

	private OnPageLoadListener mCallback;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Events that arrive before setCallback, or while the listener is null, are
				// dropped.
				if (mCallback != null) {
					mCallback.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mCallback != null) {
					mCallback.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
		});
	}

	public void setCallback(OnPageLoadListener callback) {
		mCallback = callback;
	}

	public void setUrl(String url) {
		Map<String, String> headers = new HashMap<String, String>();
		String token = Prefs.getToken(getContext());
		// Each header is added only when its value is non-null. With neither value, loadUrl gets
		// an empty map and the request carries no extra headers.
		if (token != null) {
			headers.put(HttpUtils.H_TOKEN, token);
		}
		String sessionId = UserInfoDbHelper.getInstance(getContext()).getSessionId();
		if (sessionId != null) {
			headers.put(HttpUtils.H_SESSION_ID, sessionId);
		}
		loadUrl(url, headers);
	}
}

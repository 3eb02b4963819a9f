package com.evvenix.app.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evvenix.app.http.HttpUtils;

/**
 * Shares the app's site to Facebook through a view intent on the share URL, then closes.
 */
public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String shareUrl = "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(HttpUtils.HOST);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)));
		finish();
	}
}

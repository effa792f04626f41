/*
 * Reads the URL a push saved under PUSHURL in the SDK's private preferences, and falls back to
 * GCMCommonUtilities' default URL when the key is missing or empty. It then loads that URL into a
 * WebView that fills the whole activity.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the URL of the last push, or the default page when no push URL is saved.
 */
public class GCMWebIntroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strURL = getSharedPreferences(GCMCommonUtilities.PREF_KEY, MODE_PRIVATE)
				.getString(GCMCommonUtilities.PUSHURL, "");
		if (strURL.length() == 0) {
			strURL = GCMCommonUtilities.getDefaultURL();
		}

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(strURL);
	}
}

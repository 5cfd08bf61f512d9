/*
 * Opens the top-up web page in an embedded WebView. The page address is the top-up URL resource
 * with "session=" and the stored driver key appended. JavaScript is enabled, links open inside the
 * same view, and leaving needs two back presses.
 */
package com.welberio.taximongerdriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MOLTopUp extends Activity {

	WebView mWebView;
	private boolean dblBckOnce;
	private static SharedPreferences pref, DrvKeyPref;
	private static String strIMEI, DrvKey, strURL;

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.register);
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
		DrvKey = DrvKeyPref.getString("drv_key", null);

		strURL = this.getResources().getString(R.string.topup_url);

		TelephonyManager teleManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		strIMEI = teleManager.getDeviceId();

		// Plain string concatenation is used, so a missing key appends the text "null".
		String FullURL = this.getResources().getString(R.string.topup_url)
				+ "session=" + DrvKey;

		mWebView = (WebView) findViewById(R.id.webview);
		// Enable JavaScript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// This will load the url of the website
		mWebView.loadUrl(FullURL);

		// We have to set the webview client else any link you click will make
		// you take to the native browser. so lets override that function.
		mWebView.setWebViewClient(new ViewClient());

	}

	private class ViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link in this view and returning true keeps navigation out of the
			// external browser.
			view.loadUrl(url);
			return true;
		}

	}

	@Override
	public void onBackPressed() {

		// The first press only sets the flag and shows a toast. The flag is never cleared, so
		// every later press leaves the screen.
		if (dblBckOnce) {
			super.onBackPressed();
			return;
		}
		this.dblBckOnce = true;
		Toast.makeText(this, R.string.msgExitTopup, Toast.LENGTH_SHORT).show();
	}

}

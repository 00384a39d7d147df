package com.cyreno.mwx2.internal.util;

import android.webkit.WebView;

/**
 * Pauses and resumes a web view with its activity; a finishing activity's page is left, so its
 * media and scripts stop.
 */
public final class WebViewUtil {
	private WebViewUtil() {
	}

	public static void onPause(WebView webView, boolean isFinishing) {
		if (isFinishing) {
			webView.stopLoading();
			// The blank page stops the ad's media and scripts before the view is paused.
			webView.loadUrl("about:blank");
		}
		// Paused in both cases; onResume does not bring the old page back.
		webView.onPause();
	}

	public static void onResume(WebView webView) {
		webView.onResume();
	}
}

package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells URLs apart by where they lead, and whether an intent has an app to take it.
 */
public final class IntentUtil {
	private IntentUtil() {
	}

	public static boolean isHttpUrl(String url) {
		// The scheme is compared case-insensitively; a URL without a scheme is not http.
		String scheme = url == null ? null : Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public static boolean isGooglePlayUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		// The market scheme, or either store host under any scheme, counts.
		return "market".equalsIgnoreCase(uri.getScheme()) || "play.google.com".equalsIgnoreCase(uri.getHost())
				|| "market.android.com".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * A URL that opens an app rather than a web page.
	 */
	public static boolean isDeepLinkUrl(String url) {
		String scheme = url == null ? null : Uri.parse(url).getScheme();
		// An intent: or market: URL counts; about:blank, javascript: and URLs without a scheme do
		// not.
		return scheme != null && !isHttpUrl(url) && !"about".equalsIgnoreCase(scheme) && !"javascript".equalsIgnoreCase(scheme);
	}

	public static boolean isIntentPresent(Context context, Intent intent) {
		// False when no installed activity matches the intent.
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}

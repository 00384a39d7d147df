// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinSdkUtils: the one helper the
// project uses.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkUtils
{
	private AppLovinSdkUtils()
	{
	}

	/** Density-independent pixels to pixels on this screen, rounded. */
	public static int dpToPx(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}

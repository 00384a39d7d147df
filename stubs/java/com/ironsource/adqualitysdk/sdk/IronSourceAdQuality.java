// Stand-in for the ironSource Ad Quality SDK public API (com.ironsource.adqualitysdk.sdk): nothing is
// measured or sent; it logs what it is given.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.util.Log;

/** The SDK's entry point: initialize logs the app key and settings, setUserConsent the user's consent. */
public class IronSourceAdQuality
{
	private static final String TAG = "IronSourceAdQuality";
	private static final IronSourceAdQuality instance = new IronSourceAdQuality();

	private IronSourceAdQuality()
	{
	}

	public static IronSourceAdQuality getInstance()
	{
		return instance;
	}

	public void initialize(Context context, String appKey, ISAdQualityConfig config)
	{
		Log.i(TAG, "initialize appKey=" + appKey + ", " + config);
	}

	public void setUserConsent(boolean consent)
	{
		Log.i(TAG, "setUserConsent " + consent);
	}
}

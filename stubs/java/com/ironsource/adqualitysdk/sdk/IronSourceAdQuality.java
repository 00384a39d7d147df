// Stand-in for the ironSource Ad Quality SDK public API (com.ironsource.adqualitysdk.sdk): nothing is
// measured or sent; it keeps what it is given and logs it.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.util.Log;

/** The SDK's entry point: initialize records the app key and settings; the user's consent is kept. */
public class IronSourceAdQuality
{
	private static final String TAG = "IronSourceAdQuality";
	private static final IronSourceAdQuality instance = new IronSourceAdQuality();

	private volatile String appKey;
	private volatile String userId;
	private volatile ISAdQualityConfig config;
	private volatile Boolean userConsent;

	private IronSourceAdQuality()
	{
	}

	public static IronSourceAdQuality getInstance()
	{
		return instance;
	}

	public void initialize(Context context, String appKey, ISAdQualityConfig config)
	{
		this.appKey = appKey;
		this.config = config;
		userId = config != null ? config.userId : null;
		Log.i(TAG, "initialize appKey=" + appKey + ", " + config);
	}

	public void setUserConsent(boolean consent)
	{
		userConsent = consent;
		Log.i(TAG, "setUserConsent " + consent);
	}
}

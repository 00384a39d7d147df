// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinPrivacySettings: no real
// network; the settings are only kept.
package com.applovin.sdk;

import android.content.Context;

/** Process-wide privacy settings. */
public final class AppLovinPrivacySettings
{
	private static boolean hasUserConsent;
	private static boolean doNotSell;

	private AppLovinPrivacySettings()
	{
	}

	/** GDPR: whether the user consented. */
	public static void setHasUserConsent(boolean consent, Context context)
	{
		hasUserConsent = consent;
	}

	/** CCPA: whether the user opted out of the sale of personal data. */
	public static void setDoNotSell(boolean doNotSell, Context context)
	{
		AppLovinPrivacySettings.doNotSell = doNotSell;
	}
}

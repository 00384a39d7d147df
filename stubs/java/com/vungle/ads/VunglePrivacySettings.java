// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; the
// settings are only kept.
package com.vungle.ads;

/** Process-wide privacy settings. */
public final class VunglePrivacySettings
{
	private static boolean publishAndroidId = true;
	private static Boolean gdprConsent;
	private static String gdprMessageVersion;
	private static Boolean ccpaOptIn;

	private VunglePrivacySettings()
	{
	}

	public static void setPublishAndroidId(boolean publish)
	{
		publishAndroidId = publish;
	}

	/** optIn: the user consented; messageVersion: the version of the consent message shown. */
	public static void setGDPRStatus(boolean optIn, String messageVersion)
	{
		gdprConsent = optIn;
		gdprMessageVersion = messageVersion;
	}

	/** optIn: the user allows the sale of personal data. */
	public static void setCCPAStatus(boolean optIn)
	{
		ccpaOptIn = optIn;
	}
}

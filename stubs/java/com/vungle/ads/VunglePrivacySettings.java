// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; the
// settings are ignored.
package com.vungle.ads;

/** Process-wide privacy settings. */
public final class VunglePrivacySettings
{
	private VunglePrivacySettings()
	{
	}

	public static void setPublishAndroidId(boolean publish)
	{
	}

	/** optIn: the user consented; messageVersion: the version of the consent message shown. */
	public static void setGDPRStatus(boolean optIn, String messageVersion)
	{
	}

	/** optIn: the user allows the sale of personal data. */
	public static void setCCPAStatus(boolean optIn)
	{
	}
}

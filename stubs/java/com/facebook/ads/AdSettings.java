// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; the settings are ignored.
package com.facebook.ads;

/** Process-wide privacy settings. */
public final class AdSettings
{
	private AdSettings()
	{
	}

	public static void setDataProcessingOptions(String[] options)
	{
	}

	/** Limited Data Use ("LDU") with the given country and state codes. */
	public static void setDataProcessingOptions(String[] options, int country, int state)
	{
	}
}

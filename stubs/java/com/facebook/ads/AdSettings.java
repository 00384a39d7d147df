// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; the settings are only kept.
package com.facebook.ads;

/** Process-wide privacy settings. */
public final class AdSettings
{
	private static String[] dataProcessingOptions = new String[0];
	private static int dataProcessingCountry;
	private static int dataProcessingState;

	private AdSettings()
	{
	}

	public static void setDataProcessingOptions(String[] options)
	{
		setDataProcessingOptions(options, 0, 0);
	}

	/** Limited Data Use ("LDU") with the given country and state codes. */
	public static void setDataProcessingOptions(String[] options, int country, int state)
	{
		dataProcessingOptions = options == null ? new String[0] : options.clone();
		dataProcessingCountry = country;
		dataProcessingState = state;
	}
}

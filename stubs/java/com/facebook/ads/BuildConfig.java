// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): its
// version, read by reflection.
package com.facebook.ads;

public final class BuildConfig
{
	public static String VERSION_NAME = "6.16.0";

	private BuildConfig()
	{
	}
}

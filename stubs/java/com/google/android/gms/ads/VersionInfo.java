// Stand-in for the Google Mobile Ads SDK (play-services-ads): the SDK version MobileAds.getVersion()
// returns.
package com.google.android.gms.ads;

public class VersionInfo
{
	VersionInfo()
	{
	}

	@Override
	public String toString()
	{
		// The real VersionInfo prints its major.minor.micro numbers, but this stub prints fixed
		// text.
		return "stand-in";
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads): the ad formats a query token is made for.
package com.google.android.gms.ads;

public enum AdFormat
{
	BANNER,
	INTERSTITIAL,
	REWARDED
}

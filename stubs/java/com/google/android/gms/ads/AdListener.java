// Stand-in for the Google Mobile Ads SDK (play-services-ads): what a banner (AdView, AdManagerAdView)
// reports. Every method is concrete, so callers override only the ones they need.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdClosed()
	{
	}

	public void onAdClicked()
	{
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads): what a shown full-screen ad (interstitial,
// rewarded) reports. Every method is concrete, so callers override only the ones they need.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
	public void onAdShowedFullScreenContent()
	{
	}

	public void onAdDismissedFullScreenContent()
	{
	}

	public void onAdFailedToShowFullScreenContent(AdError error)
	{
	}

	public void onAdClicked()
	{
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads, interstitial): how an interstitial load
// ends. Both methods are concrete.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback
{
	public void onAdLoaded(InterstitialAd ad)
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}
}

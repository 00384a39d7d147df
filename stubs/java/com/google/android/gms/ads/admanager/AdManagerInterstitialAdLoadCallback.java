// Stand-in for the Google Mobile Ads SDK (play-services-ads, admanager): how a Google Ad Manager
// interstitial load ends. Both methods are concrete.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback
{
	public void onAdLoaded(AdManagerInterstitialAd ad)
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}
}

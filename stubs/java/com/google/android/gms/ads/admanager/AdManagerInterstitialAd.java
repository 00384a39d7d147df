// Stand-in for the Google Mobile Ads SDK (play-services-ads, admanager): a Google Ad Manager
// interstitial, loaded on the main thread and shown once as a stand-in full-screen ad.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInService;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class AdManagerInterstitialAd extends InterstitialAd
{
	private AdManagerInterstitialAd(String adUnitId, AdManagerAdRequest request)
	{
		super(adUnitId, request);
	}

	public static void load(Context context, final String adUnitId, final AdManagerAdRequest request,
			final AdManagerInterstitialAdLoadCallback callback)
	{
		StandInService.load(adUnitId, request, new StandInService.LoadResult()
		{
			@Override
			public void loaded()
			{
				callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId, request)
				{
				});
			}

			@Override
			public void failed(LoadAdError error)
			{
				callback.onAdFailedToLoad(error);
			}
		});
	}
}

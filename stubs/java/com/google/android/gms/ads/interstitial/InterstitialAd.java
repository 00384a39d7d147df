// Stand-in for the Google Mobile Ads SDK (play-services-ads, interstitial): an AdMob interstitial,
// loaded on the main thread and shown once as a stand-in full-screen ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.StandInService;

public abstract class InterstitialAd
{
	private final StandInService.FullScreen fullScreen;

	/** For AdManagerInterstitialAd. */
	protected InterstitialAd(String adUnitId, AdRequest request)
	{
		fullScreen = new StandInService.FullScreen("interstitial", adUnitId, request);
	}

	public static void load(Context context, final String adUnitId, final AdRequest request,
			final InterstitialAdLoadCallback callback)
	{
		StandInService.load(adUnitId, request, new StandInService.LoadResult()
		{
			@Override
			public void loaded()
			{
				callback.onAdLoaded(new InterstitialAd(adUnitId, request)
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

	public void setOnPaidEventListener(OnPaidEventListener listener)
	{
		fullScreen.setPaidListener(listener);
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback)
	{
		fullScreen.setCallback(callback);
	}

	/**
	 * Every call shows the ad again here; the SDK shows an ad once and reports later shows through
	 * onAdFailedToShowFullScreenContent.
	 */
	public void show(Activity activity)
	{
		fullScreen.show(activity, null);
	}
}

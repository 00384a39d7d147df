// Stand-in for the Google Mobile Ads SDK (play-services-ads, rewarded): a rewarded ad, loaded on the
// main thread and shown once as a stand-in full-screen ad that earns its reward when run to the end.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInService;

public abstract class RewardedAd
{
	private final StandInService.FullScreen fullScreen;

	private RewardedAd(String adUnitId, AdRequest request)
	{
		fullScreen = new StandInService.FullScreen("rewarded", adUnitId, request);
	}

	/** An AdManagerAdRequest is an AdRequest, so Google Ad Manager loads come here too. */
	public static void load(Context context, final String adUnitId, final AdRequest request,
			final RewardedAdLoadCallback callback)
	{
		StandInService.load(adUnitId, request, new StandInService.LoadResult()
		{
			@Override
			public void loaded()
			{
				callback.onAdLoaded(new RewardedAd(adUnitId, request)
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

	public void show(Activity activity, OnUserEarnedRewardListener listener)
	{
		fullScreen.show(activity, listener);
	}
}

// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxRewardedAd: no real network;
// the ad is shown by the local stand-in and the reward is granted locally.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** The rewarded ad of an ad unit, one per ad unit: load, then show once per load. */
public class MaxRewardedAd
{
	private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

	private final MaxLoader loader;
	private Activity activity;

	private MaxRewardedAd(String adUnitId)
	{
		loader = new MaxLoader(adUnitId, "rewarded", true);
	}

	/** The ad unit's one rewarded ad; it shows over the activity last given. */
	public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity)
	{
		MaxRewardedAd ad = instances.get(adUnitId);
		if (ad == null)
		{
			ad = new MaxRewardedAd(adUnitId);
			instances.put(adUnitId, ad);
		}
		ad.activity = activity;
		return ad;
	}

	public void setListener(MaxRewardedAdListener listener)
	{
		loader.listener = listener;
	}

	/** "jC7Fp": the floor per thousand impressions; the loaded ad's revenue is it / 1000. */
	public void setExtraParameter(String key, String value)
	{
		loader.setExtraParameter(key, value);
	}

	/** On the main thread: onAdLoaded, or onAdLoadFailed (no fill) when the ad unit id contains "nofill". */
	public void loadAd()
	{
		loader.load();
	}

	public boolean isReady()
	{
		return loader.ready != null;
	}

	/**
	 * On the main thread: onAdDisplayed, onRewardedVideoStarted, onAdClicked per click; when the ad
	 * ran to its end onRewardedVideoCompleted and onUserRewarded; then onAdHidden.
	 */
	public void showAd()
	{
		loader.show(activity);
	}
}

// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxInterstitialAd: no real
// network; the ad is shown by the local stand-in.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;

/** An interstitial for an ad unit: load, then show once per load. */
public class MaxInterstitialAd
{
	private final MaxLoader loader;
	private final Activity activity;

	public MaxInterstitialAd(String adUnitId, Activity activity)
	{
		loader = new MaxLoader(adUnitId, "interstitial", false);
		this.activity = activity;
	}

	/** Null stops the callbacks. */
	public void setListener(MaxAdListener listener)
	{
		loader.listener = listener;
	}

	/** Null stops onAdRequestStarted. */
	public void setRequestListener(MaxAdRequestListener listener)
	{
		loader.requestListener = listener;
	}

	/** "jC7Fp": the floor per thousand impressions; the loaded ad's revenue is it / 1000. */
	public void setExtraParameter(String key, String value)
	{
		loader.setExtraParameter(key, value);
	}

	/**
	 * On the main thread: onAdRequestStarted, then onAdLoaded, or onAdLoadFailed (no fill) when the
	 * ad unit id contains "nofill".
	 */
	public void loadAd()
	{
		loader.load();
	}

	public boolean isReady()
	{
		return loader.ready != null;
	}

	/** On the main thread: onAdDisplayed, onAdClicked per click, then onAdHidden. */
	public void showAd()
	{
		loader.show(activity);
	}

	/** No callback follows. */
	public void destroy()
	{
		loader.destroy();
	}
}

// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), the banner view MaxAdView: no real
// network; the banner comes from the local stand-in.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

import standin.StandInAd;

/** A banner for an ad unit: loadAd loads an ad and shows it in the view. */
public class MaxAdView extends FrameLayout
{
	private final MaxLoader loader;

	public MaxAdView(String adUnitId, Activity activity)
	{
		super(activity);
		loader = new MaxLoader(adUnitId, "banner", false)
		{
			@Override
			void loaded(MaxAd ad)
			{
				render(ad);
			}
		};
	}

	/** "jC7Fp": the floor per thousand impressions; the loaded ad's revenue is it / 1000. */
	public void setExtraParameter(String key, String value)
	{
		loader.setExtraParameter(key, value);
	}

	/** Null stops the callbacks. */
	public void setListener(MaxAdViewAdListener listener)
	{
		loader.listener = listener;
	}

	/**
	 * Loads an ad and shows it; then on the main thread onAdLoaded, or onAdLoadFailed (no fill)
	 * when the ad unit id contains "nofill". A click on the banner is told by onAdClicked.
	 */
	public void loadAd()
	{
		loader.load();
	}

	/** The stand-in never reloads a banner by itself, so there is nothing to stop. */
	public void stopAutoRefresh()
	{
	}

	/** Empties the view; no callback follows. */
	public void destroy()
	{
		loader.destroy();
		removeAllViews();
	}

	private void render(MaxAd ad)
	{
		removeAllViews();
		addView(StandInAd.banner(getContext(), "AppLovin MAX banner\nad unit: " + loader.adUnitId, () -> {
			if (loader.listener != null)
				loader.listener.onAdClicked(ad);
		}), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}

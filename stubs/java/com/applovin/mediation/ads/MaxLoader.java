// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), com.applovin.mediation.ads: not an
// SDK type, the loading and showing that MaxInterstitialAd, MaxRewardedAd and MaxAdView share. No
// real network; every ad comes from the local stand-in.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

import standin.StandInAd;

/** One ad unit's loads, its listeners and its loaded ad. */
class MaxLoader
{
	/** The extra parameter that carries the request's floor, per thousand impressions. */
	private static final String FLOOR = "jC7Fp";

	private static final MaxError NO_FILL = new MaxError()
	{
		@Override
		public String getMessage()
		{
			return "No fill (code 204)";
		}
	};

	private static final MaxReward REWARD = new MaxReward()
	{
	};

	private static int nextCreative = 1;

	final String adUnitId;
	private final String format;
	private final boolean rewarded;
	private final Map<String, String> extras = new HashMap<>();
	MaxAdListener listener;
	MaxAdRequestListener requestListener;
	/** The loaded ad not yet shown; null otherwise. */
	MaxAd ready;
	/** Counts loads and destroy, so an answer to an earlier load is dropped. */
	private int generation;

	MaxLoader(String adUnitId, String format, boolean rewarded)
	{
		this.adUnitId = adUnitId;
		this.format = format;
		this.rewarded = rewarded;
	}

	void setExtraParameter(String key, String value)
	{
		extras.put(key, value);
	}

	/**
	 * Loads an ad; then on the main thread onAdRequestStarted, and onAdLoaded, or onAdLoadFailed
	 * (no fill) when the ad unit id contains "nofill".
	 */
	void load()
	{
		final int load = ++generation;
		ready = null;
		Handler main = new Handler(Looper.getMainLooper());
		main.post(() -> {
			if (load == generation && requestListener != null)
				requestListener.onAdRequestStarted(adUnitId);
		});
		main.post(() -> {
			if (load != generation)
				return;
			if (adUnitId.contains("nofill"))
			{
				if (listener != null)
					listener.onAdLoadFailed(adUnitId, NO_FILL);
				return;
			}
			String floor = extras.get(FLOOR);
			// Revenue is derived from the floor in this stub, e.g. a floor of "2.5" gives 0.0025
			// dollars; in MAX it is the revenue the mediated network reports.
			MaxAd ad = new LoadedAd(floor == null ? 0 : Double.parseDouble(floor) / 1000,
					"standin-" + nextCreative++);
			ready = ad;
			loaded(ad);
			if (listener != null)
				listener.onAdLoaded(ad);
		});
	}

	/** Prepares a loaded ad before onAdLoaded is told. */
	void loaded(MaxAd ad)
	{
	}

	/** Drops the loaded ad and any answer still to come. */
	void destroy()
	{
		generation++;
		ready = null;
	}

	/**
	 * Shows the loaded ad full screen, on the main thread: onAdDisplayed; for a rewarded ad
	 * onRewardedVideoStarted; onAdClicked per click; for a rewarded ad that ran to its end
	 * onRewardedVideoCompleted and onUserRewarded; then onAdHidden.
	 */
	void show(Context context)
	{
		final MaxAd ad = ready;
		ready = null;
		StandInAd.showFullScreen(context, "AppLovin MAX " + format + "\nad unit: " + adUnitId,
				new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						if (listener == null)
							return;
						listener.onAdDisplayed(ad);
						if (rewarded && listener instanceof MaxRewardedAdListener)
							((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
					}

					@Override
					public void onClicked()
					{
						if (listener != null)
							listener.onAdClicked(ad);
					}

					@Override
					public void onClosed(boolean completed)
					{
						if (listener == null)
							return;
						if (completed && rewarded && listener instanceof MaxRewardedAdListener)
						{
							((MaxRewardedAdListener) listener).onRewardedVideoCompleted(ad);
							((MaxRewardedAdListener) listener).onUserRewarded(ad, REWARD);
						}
						listener.onAdHidden(ad);
					}
				});
	}

	private static final class LoadedAd implements MaxAd
	{
		private final double revenue;
		private final String creativeId;

		LoadedAd(double revenue, String creativeId)
		{
			this.revenue = revenue;
			this.creativeId = creativeId;
		}

		@Override
		public double getRevenue()
		{
			return revenue;
		}

		@Override
		public String getNetworkName()
		{
			// This is always "AppLovin" in this stub; in MAX it names the mediated network that
			// served the ad.
			return "AppLovin";
		}

		@Override
		public String getDspId()
		{
			return null;
		}

		@Override
		public String getCreativeId()
		{
			return creativeId;
		}
	}
}

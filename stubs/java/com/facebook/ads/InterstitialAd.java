// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; a loaded interstitial shows as the plain stand-in full-screen ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.StandInAd;

/** A full-screen interstitial ad. */
public class InterstitialAd implements Ad
{
	/** Builds the load settings of an interstitial. */
	public static final class InterstitialAdLoadConfigBuilder
	{
		private InterstitialAdListener listener;
		private String bid;

		private InterstitialAdLoadConfigBuilder()
		{
		}

		public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener)
		{
			this.listener = listener;
			return this;
		}

		/** Loads the ad that won the bid whose payload this is. */
		public InterstitialAdLoadConfigBuilder withBid(String bid)
		{
			this.bid = bid;
			return this;
		}

		public InterstitialLoadAdConfig build()
		{
			return new InterstitialLoadAdConfig(listener, bid);
		}
	}

	/** The load settings of an interstitial, passed to loadAd. */
	public static final class InterstitialLoadAdConfig
	{
		private final InterstitialAdListener listener;
		private final String bid;

		private InterstitialLoadAdConfig(InterstitialAdListener listener, String bid)
		{
			this.listener = listener;
			this.bid = bid;
		}
	}

	/** A loaded ad may be shown for an hour; after that it is invalidated. */
	private static final long VALID_MILLIS = 60L * 60L * 1000L;

	private final Context context;
	private final String placementId;
	private InterstitialAdListener listener;
	private int generation;
	private boolean loaded;
	private long loadTime;

	public InterstitialAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	public InterstitialAdLoadConfigBuilder buildLoadAdConfig()
	{
		return new InterstitialAdLoadConfigBuilder();
	}

	public void loadAd(InterstitialLoadAdConfig config)
	{
		final int load = ++generation;
		loaded = false;
		listener = config == null ? null : config.listener;
		final String bid = config == null ? null : config.bid;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (load != generation)
				return;
			AdError error = AdError.forLoad(placementId, bid);
			if (error != null)
			{
				if (listener != null)
					listener.onError(this, error);
				return;
			}
			loaded = true;
			loadTime = System.currentTimeMillis();
			if (listener != null)
				listener.onAdLoaded(this);
		});
	}

	public boolean isAdLoaded()
	{
		return loaded;
	}

	/** True once a loaded ad is too old to show. */
	public boolean isAdInvalidated()
	{
		return loaded && System.currentTimeMillis() - loadTime > VALID_MILLIS;
	}

	/** Shows the loaded ad; false when there is none to show. Each load shows once. */
	public boolean show()
	{
		if (!loaded || isAdInvalidated())
			return false;
		loaded = false;
		StandInAd.showFullScreen(context, "Meta Audience Network interstitial\nplacement: " + placementId,
				new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						if (listener != null)
						{
							listener.onInterstitialDisplayed(InterstitialAd.this);
							listener.onLoggingImpression(InterstitialAd.this);
						}
					}

					@Override
					public void onClicked()
					{
						if (listener != null)
							listener.onAdClicked(InterstitialAd.this);
					}

					@Override
					public void onClosed(boolean completed)
					{
						if (listener != null)
							listener.onInterstitialDismissed(InterstitialAd.this);
					}
				});
		return true;
	}
}

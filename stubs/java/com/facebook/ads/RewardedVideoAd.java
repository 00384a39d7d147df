// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; a loaded rewarded video shows as the plain stand-in full-screen ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.StandInAd;

/** A full-screen rewarded video ad. */
public class RewardedVideoAd implements Ad
{
	/** Builds the load settings of a rewarded video. */
	public static final class RewardedVideoAdLoadConfigBuilder
	{
		private RewardedVideoAdListener listener;
		private String bid;

		private RewardedVideoAdLoadConfigBuilder()
		{
		}

		public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener)
		{
			this.listener = listener;
			return this;
		}

		/** Loads the ad that won the bid whose payload this is. */
		public RewardedVideoAdLoadConfigBuilder withBid(String bid)
		{
			this.bid = bid;
			return this;
		}

		public RewardedVideoLoadAdConfig build()
		{
			return new RewardedVideoLoadAdConfig(listener, bid);
		}
	}

	/** The load settings of a rewarded video, passed to loadAd. */
	public static final class RewardedVideoLoadAdConfig
	{
		private final RewardedVideoAdListener listener;
		private final String bid;

		private RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid)
		{
			this.listener = listener;
			this.bid = bid;
		}
	}

	private final Context context;
	private final String placementId;
	private RewardedVideoAdListener listener;
	private int generation;
	private boolean loaded;

	public RewardedVideoAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig()
	{
		return new RewardedVideoAdLoadConfigBuilder();
	}

	public void loadAd(RewardedVideoLoadAdConfig config)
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
			if (listener != null)
				listener.onAdLoaded(this);
		});
	}

	public boolean isAdLoaded()
	{
		return loaded;
	}

	/**
	 * Shows the loaded ad; false when there is none to show. Each load shows once. A video that
	 * runs to its end (not skipped) earns the reward just before it closes.
	 */
	public boolean show()
	{
		// Unlike InterstitialAd here, a loaded ad never expires; Meta's rewarded video has
		// isAdInvalidated.
		if (!loaded)
			return false;
		loaded = false;
		StandInAd.showFullScreen(context, "Meta Audience Network rewarded video\nplacement: " + placementId,
				new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						if (listener != null)
							listener.onLoggingImpression(RewardedVideoAd.this);
					}

					@Override
					public void onClicked()
					{
						if (listener != null)
							listener.onAdClicked(RewardedVideoAd.this);
					}

					@Override
					public void onClosed(boolean completed)
					{
						if (listener == null)
							return;
						if (completed)
							listener.onRewardedVideoCompleted();
						listener.onRewardedVideoClosed();
					}
				});
		return true;
	}
}

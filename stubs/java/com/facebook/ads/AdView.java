// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; a loaded banner is a plain stand-in banner.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import standin.StandInAd;

/** A banner ad view: empty until loadAd succeeds, then it shows the banner. */
public class AdView extends FrameLayout implements Ad
{
	/** Builds the load settings of a banner. */
	public static final class AdViewLoadConfigBuilder
	{
		private AdListener listener;
		private String bid;

		private AdViewLoadConfigBuilder()
		{
		}

		public AdViewLoadConfigBuilder withAdListener(AdListener listener)
		{
			this.listener = listener;
			return this;
		}

		/** Loads the ad that won the bid whose payload this is. */
		public AdViewLoadConfigBuilder withBid(String bid)
		{
			this.bid = bid;
			return this;
		}

		public AdViewLoadConfig build()
		{
			return new AdViewLoadConfig(listener, bid);
		}
	}

	/** The load settings of a banner, passed to loadAd. */
	public static final class AdViewLoadConfig
	{
		private final AdListener listener;
		private final String bid;

		private AdViewLoadConfig(AdListener listener, String bid)
		{
			this.listener = listener;
			this.bid = bid;
		}
	}

	private final String placementId;
	private final AdSize size;
	private AdListener listener;
	/** Counts loads and destroy, so an answer to an earlier load is dropped. */
	private int generation;

	public AdView(Context context, String placementId, AdSize size)
	{
		super(context);
		this.placementId = placementId;
		this.size = size;
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig()
	{
		return new AdViewLoadConfigBuilder();
	}

	public void loadAd(AdViewLoadConfig config)
	{
		final int load = ++generation;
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
			removeAllViews();
			int height = (int) (size.height * getResources().getDisplayMetrics().density);
			addView(StandInAd.banner(getContext(), "Meta Audience Network banner\nplacement: " + placementId,
					() -> {
						if (listener != null)
							listener.onAdClicked(this);
					}), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			// This stub never calls onLoggingImpression; Audience Network calls it when the banner
			// is seen.
			if (listener != null)
				listener.onAdLoaded(this);
		});
	}

	/** Drops the banner and any answer still to come. */
	public void destroy()
	{
		generation++;
		listener = null;
		removeAllViews();
	}
}

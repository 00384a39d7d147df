// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.StandInAd;

/** A full-screen ad: shown by play once loaded, and once per load. */
public abstract class BaseFullscreenAd extends BaseAd
{
	final AdConfig config;

	BaseFullscreenAd(Context context, String placementId, AdConfig config)
	{
		super(context, placementId);
		this.config = config;
	}

	public boolean canPlayAd()
	{
		return loaded;
	}

	/**
	 * Shows the loaded ad: onAdStart, onAdImpression, [onAdClicked], for a rewarded ad that ran to
	 * its end onAdRewarded, then onAdEnd. Without a loaded ad onAdFailedToPlay is told.
	 */
	public void play(Context context)
	{
		if (!loaded)
		{
			new Handler(Looper.getMainLooper()).post(() -> {
				if (listener != null)
					listener.onAdFailedToPlay(this, new VungleError("Ad not ready to play"));
			});
			return;
		}
		loaded = false;
		StandInAd.showFullScreen(context != null ? context : this.context,
				"Vungle " + format() + "\nplacement: " + placementId, new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						if (listener != null)
						{
							listener.onAdStart(BaseFullscreenAd.this);
							listener.onAdImpression(BaseFullscreenAd.this);
						}
					}

					@Override
					public void onClicked()
					{
						if (listener != null)
							listener.onAdClicked(BaseFullscreenAd.this);
					}

					@Override
					public void onClosed(boolean completed)
					{
						if (completed && BaseFullscreenAd.this instanceof RewardedAd
								&& listener instanceof RewardedAdListener)
							((RewardedAdListener) listener).onAdRewarded(BaseFullscreenAd.this);
						if (listener != null)
							listener.onAdEnd(BaseFullscreenAd.this);
					}
				});
	}

	/** Names the format in the ad's text. */
	abstract String format();
}

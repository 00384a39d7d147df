// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** What every Vungle ad shares: its listener and loading. */
public abstract class BaseAd
{
	final Context context;
	final String placementId;
	BaseAdListener listener;
	boolean loaded;
	private String creativeId;
	/** Counts loads (and finishAd), so an answer to an earlier load is dropped. */
	int generation;

	BaseAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	/** Null stops the callbacks. */
	public void setAdListener(BaseAdListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Loads an ad: with adMarkup null by placement, otherwise the ad that won the bid whose payload
	 * adMarkup is. The answer comes on the main thread.
	 */
	public void load(String adMarkup)
	{
		final int load = ++generation;
		loaded = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (load != generation)
				return;
			// Placements containing "nofill" fail only in this stub; the real SDK asks its
			// servers.
			if (placementId != null && placementId.contains("nofill"))
			{
				if (listener != null)
					listener.onAdFailedToLoad(this, new VungleError("No fill"));
				return;
			}
			if (adMarkup != null && adMarkup.isEmpty())
			{
				if (listener != null)
					listener.onAdFailedToLoad(this, new VungleError("Empty ad markup"));
				return;
			}
			loaded = true;
			creativeId = "standin-" + UUID.randomUUID().toString().substring(0, 8);
			onLoaded();
			if (listener != null)
				listener.onAdLoaded(this);
		});
	}

	/** The creative of the loaded ad; null before a load succeeds. */
	public String getCreativeId()
	{
		return creativeId;
	}

	/** Prepares the loaded ad before onAdLoaded is told. */
	void onLoaded()
	{
	}
}

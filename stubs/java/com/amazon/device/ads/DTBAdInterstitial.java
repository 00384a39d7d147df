// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import standin.StandInAd;

/** A full-screen ad for a won bid: fetchAd, then show. Its callbacks pass null as the view. */
public class DTBAdInterstitial
{
	private final Activity activity;
	private final DTBAdInterstitialListener listener;
	private String bidInfo;

	public DTBAdInterstitial(Activity activity, DTBAdInterstitialListener listener)
	{
		this.activity = activity;
		this.listener = listener;
	}

	/** Fetches the ad of the bid; onAdLoaded follows on the main thread. */
	public void fetchAd(String bidInfo)
	{
		this.bidInfo = bidInfo;
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(null));
	}

	/** Shows the fetched ad: onAdOpen, onImpressionFired, [onAdClicked], then onAdClosed. */
	public void show()
	{
		StandInAd.showFullScreen(activity, "Amazon interstitial\nslot: " + DTBAdResponse.slotOf(bidInfo),
				new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						listener.onAdOpen(null);
						listener.onImpressionFired(null);
					}

					@Override
					public void onClicked()
					{
						listener.onAdClicked(null);
					}

					@Override
					public void onClosed(boolean completed)
					{
						listener.onAdClosed(null);
					}
				});
	}
}

// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import standin.StandInAd;

/** A banner for a won bid: once fetched it shows the ad; a click calls onAdClicked. */
public class DTBAdView extends FrameLayout
{
	private final DTBAdBannerListener listener;

	public DTBAdView(Context context, DTBAdBannerListener listener)
	{
		super(context);
		this.listener = listener;
	}

	/** Fetches the ad of the bid; onAdLoaded(this) follows on the main thread. */
	public void fetchAd(String bidInfo)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			removeAllViews();
			addView(StandInAd.banner(getContext(), "Amazon banner " + DTBAdResponse.sizeOf(bidInfo)
					+ "\nslot: " + DTBAdResponse.slotOf(bidInfo), () -> listener.onAdClicked(this)),
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			listener.onAdLoaded(this);
		});
	}
}

// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

import android.view.View;

/**
 * Callbacks of a fetched Amazon ad, on the main thread. For a banner the view is the DTBAdView;
 * an interstitial has no view of its own, so it passes null.
 */
public interface DTBAdListener
{
	void onAdLoaded(View view);

	void onAdOpen(View view);

	void onAdClosed(View view);

	void onImpressionFired(View view);

	void onAdClicked(View view);
}

// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

/** Callbacks of a BannerView, on the main thread. */
public interface BannerListener
{
	void onAdLoaded(BannerView view);

	void onAdLoadFailed(BannerView view, BMError error);
}

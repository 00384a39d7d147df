// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

/** A BannerListener that does nothing; override the callbacks wanted. */
public class SimpleBannerListener implements BannerListener
{
	@Override
	public void onAdLoaded(BannerView view)
	{
	}

	@Override
	public void onAdLoadFailed(BannerView view, BMError error)
	{
	}
}

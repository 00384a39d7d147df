// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.rewarded;

import io.bidmachine.utils.BMError;

/** A RewardedListener that does nothing; override the callbacks wanted. */
public class SimpleRewardedListener implements RewardedListener
{
	@Override
	public void onAdLoaded(RewardedAd ad)
	{
	}

	@Override
	public void onAdLoadFailed(RewardedAd ad, BMError error)
	{
	}

	@Override
	public void onAdClicked(RewardedAd ad)
	{
	}

	@Override
	public void onAdExpired(RewardedAd ad)
	{
	}

	@Override
	public void onAdShowFailed(RewardedAd ad, BMError error)
	{
	}

	@Override
	public void onAdRewarded(RewardedAd ad)
	{
	}

	@Override
	public void onAdClosed(RewardedAd ad, boolean finished)
	{
	}
}

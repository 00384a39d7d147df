// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.rewarded;

import io.bidmachine.utils.BMError;

/** Callbacks of a RewardedAd, on the main thread. */
public interface RewardedListener
{
	void onAdLoaded(RewardedAd ad);

	void onAdLoadFailed(RewardedAd ad, BMError error);

	void onAdClicked(RewardedAd ad);

	void onAdExpired(RewardedAd ad);

	void onAdShowFailed(RewardedAd ad, BMError error);

	void onAdRewarded(RewardedAd ad);

	void onAdClosed(RewardedAd ad, boolean finished);
}

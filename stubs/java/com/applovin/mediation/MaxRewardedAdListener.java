// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxRewardedAdListener: no real
// network; the reward is granted locally.
package com.applovin.mediation;

/** Callbacks of a rewarded ad. */
public interface MaxRewardedAdListener extends MaxAdListener
{
	/** The user earned the reward; comes before onAdHidden. */
	void onUserRewarded(MaxAd ad, MaxReward reward);

	void onRewardedVideoStarted(MaxAd ad);

	void onRewardedVideoCompleted(MaxAd ad);
}

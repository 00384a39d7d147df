// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; every ad comes from the local stand-in.
package com.facebook.ads;

/** Callbacks of a rewarded video ad. */
public interface RewardedVideoAdListener extends AdListener
{
	/** The video ran to its end: the user earns the reward. */
	void onRewardedVideoCompleted();

	void onRewardedVideoClosed();
}

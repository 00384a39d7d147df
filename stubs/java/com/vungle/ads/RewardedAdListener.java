// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Callbacks of a rewarded ad. */
public interface RewardedAdListener extends FullscreenAdListener
{
	/** The user earned the reward; comes before onAdEnd. */
	void onAdRewarded(BaseAd ad);
}

// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

import android.content.Context;

/** A full-screen rewarded ad: running it to its end earns the reward. */
public class RewardedAd extends BaseFullscreenAd
{
	public RewardedAd(Context context, String placementId, AdConfig config)
	{
		super(context, placementId, config);
	}

	@Override
	String format()
	{
		return "rewarded";
	}
}

// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** Told when a full-screen ad earns its reward (it ran to its end). */
public interface InneractiveFullScreenAdRewardedListener
{
	void onAdRewarded(InneractiveAdSpot spot);
}

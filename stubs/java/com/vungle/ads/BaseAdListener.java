// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Callbacks of every Vungle ad; all are called on the main thread. */
public interface BaseAdListener
{
	void onAdLoaded(BaseAd ad);

	void onAdStart(BaseAd ad);

	void onAdImpression(BaseAd ad);

	void onAdEnd(BaseAd ad);

	void onAdClicked(BaseAd ad);

	void onAdLeftApplication(BaseAd ad);

	void onAdFailedToLoad(BaseAd ad, VungleError error);

	void onAdFailedToPlay(BaseAd ad, VungleError error);
}

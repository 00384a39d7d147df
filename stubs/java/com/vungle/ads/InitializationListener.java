// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Told on the main thread how VungleAds.init ended. */
public interface InitializationListener
{
	void onSuccess();

	void onError(VungleError error);
}

// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Callbacks of an interstitial ad. */
public interface InterstitialAdListener extends FullscreenAdListener
{
}

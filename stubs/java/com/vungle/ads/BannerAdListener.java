// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Callbacks of a banner ad. */
public interface BannerAdListener extends BaseAdListener
{
}

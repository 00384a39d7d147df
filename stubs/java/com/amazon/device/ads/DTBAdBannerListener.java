// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

/** Callbacks of a DTBAdView. */
public interface DTBAdBannerListener extends DTBAdListener
{
}

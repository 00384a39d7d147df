// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

/** The answer to DTBAdRequest.loadAd, on the main thread. */
public interface DTBAdCallback
{
	void onFailure(AdError adError);

	void onSuccess(DTBAdResponse response);
}

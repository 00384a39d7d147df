// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; every ad comes from the local stand-in.
package com.facebook.ads;

/** Callbacks shared by every Audience Network ad format; all are called on the main thread. */
public interface AdListener
{
	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);

	void onLoggingImpression(Ad ad);
}

// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxAdListener: no real network;
// every ad comes from the local stand-in.
package com.applovin.mediation;

/** Callbacks of every MAX ad; all are called on the main thread. */
public interface MaxAdListener
{
	void onAdLoaded(MaxAd ad);

	void onAdDisplayed(MaxAd ad);

	void onAdHidden(MaxAd ad);

	void onAdClicked(MaxAd ad);

	void onAdLoadFailed(String adUnitId, MaxError error);

	void onAdDisplayFailed(MaxAd ad, MaxError error);
}

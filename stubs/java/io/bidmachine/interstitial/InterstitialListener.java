// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.interstitial;

import io.bidmachine.utils.BMError;

/** Callbacks of an InterstitialAd, on the main thread. */
public interface InterstitialListener
{
	void onAdLoaded(InterstitialAd ad);

	void onAdLoadFailed(InterstitialAd ad, BMError error);

	void onAdShown(InterstitialAd ad);

	void onAdImpression(InterstitialAd ad);

	void onAdClicked(InterstitialAd ad);

	void onAdExpired(InterstitialAd ad);

	void onAdShowFailed(InterstitialAd ad, BMError error);

	void onAdClosed(InterstitialAd ad, boolean finished);
}

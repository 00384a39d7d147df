// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAdLoadListener: no real
// network; every ad comes from the local stand-in.
package com.applovin.sdk;

/** Told on the main thread how a load ended. */
public interface AppLovinAdLoadListener
{
	void adReceived(AppLovinAd ad);

	/** code: why; 204 means no fill. */
	void failedToReceiveAd(int code);
}

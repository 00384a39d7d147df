// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAdService: no real network;
// every ad comes from the local stand-in.
package com.applovin.sdk;

/** Loads ads by zone; from AppLovinSdk.getAdService(). */
public interface AppLovinAdService
{
	/** The answer comes on the main thread: adReceived, or failedToReceiveAd. */
	void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener);
}

// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAdDisplayListener: no real
// network; every ad comes from the local stand-in.
package com.applovin.sdk;

/** Told on the main thread when a full-screen ad is shown (the impression) and when it closes. */
public interface AppLovinAdDisplayListener
{
	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}

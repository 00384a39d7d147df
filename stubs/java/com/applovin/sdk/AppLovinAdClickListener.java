// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAdClickListener: no real
// network; every ad comes from the local stand-in.
package com.applovin.sdk;

/** Told on the main thread of each click on an ad. */
public interface AppLovinAdClickListener
{
	void adClicked(AppLovinAd ad);
}

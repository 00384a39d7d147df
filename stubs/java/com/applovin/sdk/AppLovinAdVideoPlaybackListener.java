// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAdVideoPlaybackListener: no
// real network; every ad comes from the local stand-in.
package com.applovin.sdk;

/** Told on the main thread when an ad's video starts and ends. */
public interface AppLovinAdVideoPlaybackListener
{
	void videoPlaybackBegan(AppLovinAd ad);

	/** percentViewed: how much was seen, 0 to 100; fullyWatched: it ran to its end. */
	void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}

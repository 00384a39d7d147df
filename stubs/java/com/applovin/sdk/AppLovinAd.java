// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAd: no real network; every ad
// comes from the local stand-in.
package com.applovin.sdk;

/** A loaded ad, given to AppLovinAdLoadListener.adReceived. */
public interface AppLovinAd
{
	/** The ad's number; the stand-in counts its loads from 1. */
	long getAdIdNumber();
}

// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAdSize: the one size the
// project uses.
package com.applovin.sdk;

/** The size of an AppLovinAdView. */
public final class AppLovinAdSize
{
	/** The phone banner, 320x50 dp. */
	public static final AppLovinAdSize BANNER = new AppLovinAdSize();

	private AppLovinAdSize()
	{
	}
}

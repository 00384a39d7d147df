// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Banner sizes in dp. */
public enum BannerAdSize
{
	BANNER(320, 50),
	BANNER_LEADERBOARD(728, 90);

	final int width;
	final int height;

	BannerAdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads): a banner size, in dp.
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	final int width;
	final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}

// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; every ad comes from the local stand-in.
package com.facebook.ads;

/** A banner size: the full width of its container and a fixed height in dp. */
public final class AdSize
{
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
	public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

	final int height;

	private AdSize(int height)
	{
		this.height = height;
	}
}

// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), banner part: no real network; a
// loaded banner is a plain stand-in banner.
package com.unity3d.services.banners;

import android.content.Context;

/** A banner size in dp. */
public class UnityBannerSize
{
	final int width;
	final int height;

	private UnityBannerSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/** 728x90 where the screen is at least 728 dp wide, 320x50 otherwise. */
	public static UnityBannerSize getDynamicSize(Context context)
	{
		android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics.widthPixels / metrics.density >= 728)
			return new UnityBannerSize(728, 90);
		return new UnityBannerSize(320, 50);
	}
}

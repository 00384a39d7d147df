// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), banner part: no real network; a
// loaded banner is a plain stand-in banner.
package com.unity3d.services.banners;

/** Why a banner failed to load. */
public class BannerErrorInfo
{
	/**
	 * The message is dropped here; the real class keeps it.
	 */
	BannerErrorInfo(String message)
	{
	}
}

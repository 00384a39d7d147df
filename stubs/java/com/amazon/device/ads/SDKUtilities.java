// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

/** Reads a bid. */
public final class SDKUtilities
{
	private SDKUtilities()
	{
	}

	public static String getPricePoint(DTBAdResponse response)
	{
		return response.pricePoint;
	}

	public static String getBidInfo(DTBAdResponse response)
	{
		return response.bidInfo;
	}
}

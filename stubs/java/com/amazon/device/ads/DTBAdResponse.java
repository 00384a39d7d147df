// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

import java.util.List;

/**
 * A bid. Its price point is the slot UUID that was asked for, so the ad configuration's
 * "amazonprice" table gives each slot its price. The bid info, which DTBAdInterstitial and DTBAdView
 * fetch, is "<size>:<slot>", the size being "interstitial" or "<width>x<height>".
 */
public class DTBAdResponse
{
	private final List<DTBAdSize> sizes;
	final String pricePoint;
	final String bidInfo;

	DTBAdResponse(List<DTBAdSize> sizes)
	{
		this.sizes = sizes;
		DTBAdSize size = sizes.get(0);
		pricePoint = size.slotUUID;
		bidInfo = (size instanceof DTBAdSize.DTBInterstitialAdSize ? "interstitial"
				: size.getWidth() + "x" + size.getHeight()) + ":" + size.slotUUID;
	}

	public String getMoPubKeywords()
	{
		return "amznslots:" + pricePoint;
	}

	/** The sizes the bid was for. */
	public List<DTBAdSize> getDTBAds()
	{
		return sizes;
	}

	/** The slot of some bid info. */
	static String slotOf(String bidInfo)
	{
		return bidInfo.substring(bidInfo.indexOf(':') + 1);
	}

	/** The size of some bid info: "interstitial" or "<width>x<height>". */
	static String sizeOf(String bidInfo)
	{
		int colon = bidInfo.indexOf(':');
		return colon < 0 ? "" : bidInfo.substring(0, colon);
	}
}

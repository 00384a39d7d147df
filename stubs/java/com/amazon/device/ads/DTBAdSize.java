// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

/** A size to bid on, for one slot. */
public class DTBAdSize
{
	private final int width;
	private final int height;
	final String slotUUID;

	public DTBAdSize(int width, int height, String slotUUID)
	{
		this.width = width;
		this.height = height;
		this.slotUUID = slotUUID;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** A full-screen slot: it has no fixed size, so width and height are 0. */
	public static class DTBInterstitialAdSize extends DTBAdSize
	{
		public DTBInterstitialAdSize(String slotUUID)
		{
			super(0, 0, slotUUID);
		}
	}
}

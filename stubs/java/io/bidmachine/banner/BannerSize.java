// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.banner;

/** Banner sizes, in dp. */
public enum BannerSize
{
	Size_320x50(320, 50), Size_728x90(728, 90);

	final int width;
	final int height;

	BannerSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}

// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk;

/** A banner size: BANNER is 320x50 dp; SMART is 728x90 dp on a tablet and 320x50 dp otherwise. */
public class ISBannerSize
{
	/**
	 * Only these two sizes exist here; the real class has more, plus custom sizes.
	 */
	public static final ISBannerSize BANNER = new ISBannerSize();
	public static final ISBannerSize SMART = new ISBannerSize();

	private ISBannerSize()
	{
	}
}

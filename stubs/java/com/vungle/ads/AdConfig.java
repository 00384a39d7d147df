// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Options of a full-screen ad. */
public class AdConfig
{
	private boolean backButtonImmediatelyEnabled;

	public AdConfig()
	{
	}

	/** Whether the back button may close the ad at once. */
	public void setBackButtonImmediatelyEnabled(boolean enabled)
	{
		// Kept but never read in this stub.
		backButtonImmediatelyEnabled = enabled;
	}
}

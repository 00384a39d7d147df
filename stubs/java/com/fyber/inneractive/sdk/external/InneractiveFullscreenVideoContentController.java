// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** The video part of a full-screen unit controller. */
public class InneractiveFullscreenVideoContentController
{
	VideoContentListener listener;

	public InneractiveFullscreenVideoContentController()
	{
	}

	public void setEventsListener(VideoContentListener listener)
	{
		this.listener = listener;
	}
}

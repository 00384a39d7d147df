// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

/** Why an ad failed to load or play; getMessage() says why. */
public class VungleError extends Exception
{
	private static final long serialVersionUID = 1L;

	VungleError(String message)
	{
		super(message);
	}
}

// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// InteractionType, a user's interaction with a video ad.
package com.iab.omid.library.mobilityware.adsession.media;

public enum InteractionType
{
	/**
	 * Only the constant used here; the real enum has more.
	 */
	CLICK
}

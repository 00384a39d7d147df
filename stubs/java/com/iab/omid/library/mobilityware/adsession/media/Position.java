// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// Position, where a video ad plays relative to the content.
package com.iab.omid.library.mobilityware.adsession.media;

public enum Position
{
	/**
	 * Only the constant used here; the real enum has more.
	 */
	STANDALONE
}

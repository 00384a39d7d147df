// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// the CreativeType of an ad session.
package com.iab.omid.library.mobilityware.adsession;

public enum CreativeType
{
	/**
	 * Only the constants used here; the real enum has more.
	 */
	HTML_DISPLAY,
	VIDEO
}

// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// Owner, which layer sends a session's impression or media events.
package com.iab.omid.library.mobilityware.adsession;

public enum Owner
{
	/**
	 * Only the constants used here; the real enum has more.
	 */
	NATIVE,
	NONE
}

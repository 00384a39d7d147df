// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// FriendlyObstructionPurpose, why a view over the ad does not count against its viewability.
package com.iab.omid.library.mobilityware.adsession;

public enum FriendlyObstructionPurpose
{
	/**
	 * Only the constant used here; the real enum has more.
	 */
	CLOSE_AD
}

// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// the ImpressionType of an ad session.
package com.iab.omid.library.mobilityware.adsession;

public enum ImpressionType
{
	/**
	 * Only the constant used here; the real enum has more.
	 */
	BEGIN_TO_RENDER
}

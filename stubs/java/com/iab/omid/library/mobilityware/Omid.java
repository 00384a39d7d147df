// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// the Omid entry point that activates the SDK. No measurement service is contacted.
package com.iab.omid.library.mobilityware;

import android.content.Context;

public final class Omid
{
	private static volatile boolean active;

	private Omid()
	{
	}

	/** Activates the SDK for the process; later calls have no further effect. */
	public static void activate(Context context)
	{
		active = true;
	}

	public static boolean isActive()
	{
		return active;
	}
}

// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.utils;

/** SDK facts. */
public class IronSourceUtils
{
	private IronSourceUtils()
	{
	}

	public static String getSDKVersion()
	{
		// This stub always returns one fixed string; the real SDK reports the version actually
		// linked in.
		return "8.4.0";
	}
}

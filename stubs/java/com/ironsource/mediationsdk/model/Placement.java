// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.model;

/** The placement a rewarded video was shown for. */
public class Placement
{
	/**
	 * The name is dropped in this stub; the real Placement keeps it, with the reward's name and
	 * amount.
	 */
	public Placement(String placementName)
	{
	}
}

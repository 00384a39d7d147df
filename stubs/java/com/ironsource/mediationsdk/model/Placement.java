// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.model;

/** The placement a rewarded video was shown for. */
public class Placement
{
	private final String placementName;

	public Placement(String placementName)
	{
		this.placementName = placementName;
	}

	@Override
	public String toString()
	{
		return "placement name: " + placementName;
	}
}

// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// Partner, the integration partner's name and version.
package com.iab.omid.library.mobilityware.adsession;

public final class Partner
{
	private final String name;

	private Partner(String name)
	{
		this.name = name;
	}

	public static Partner createPartner(String name, String version)
	{
		// The version is dropped and nothing is checked; the real SDK throws on an empty name or
		// version.
		return new Partner(name);
	}

	String getName()
	{
		return name;
	}
}

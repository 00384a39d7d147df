// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// AdSessionConfiguration, the creative and impression types and who owns which events.
package com.iab.omid.library.mobilityware.adsession;

public final class AdSessionConfiguration
{
	private final CreativeType creativeType;

	private AdSessionConfiguration(CreativeType creativeType)
	{
		this.creativeType = creativeType;
	}

	public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts)
	{
		// Only the creative type is kept and nothing is checked; the real SDK throws when the
		// impression owner is NONE.
		return new AdSessionConfiguration(creativeType);
	}

	CreativeType getCreativeType()
	{
		return creativeType;
	}
}

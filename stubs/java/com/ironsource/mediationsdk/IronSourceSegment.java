// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

/** The user's segment: custom key-value pairs sent with the next loads. */
public class IronSourceSegment
{
	final Map<String, String> custom = new HashMap<>();

	public IronSourceSegment()
	{
	}

	public void setCustom(String key, String value)
	{
		custom.put(key, value);
	}
}

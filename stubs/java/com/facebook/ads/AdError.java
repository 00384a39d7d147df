// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; every ad comes from the local stand-in.
package com.facebook.ads;

/** Why a load failed. */
public class AdError
{
	private final String message;

	AdError(String message)
	{
		this.message = message;
	}

	/** Why a load of this placement and bid fails, shared by the three ad types; null when it fills. */
	static AdError forLoad(String placementId, String bid)
	{
		if (placementId != null && placementId.contains("nofill"))
			return new AdError("No fill");
		if (bid != null && bid.isEmpty())
			return new AdError("Empty bid payload");
		return null;
	}

	public String getErrorMessage()
	{
		return message;
	}
}

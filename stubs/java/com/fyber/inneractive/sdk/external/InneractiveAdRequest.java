// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** A request for an ad of one spot. */
public class InneractiveAdRequest
{
	final String spotId;

	public InneractiveAdRequest(String spotId)
	{
		this.spotId = spotId;
	}
}

// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** Why a spot's request failed. */
public enum InneractiveErrorCode
{
	/**
	 * Only NO_FILL exists here; the real enum has many more codes.
	 */
	NO_FILL
}

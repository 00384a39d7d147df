// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxAd: no real network; every ad
// comes from the local stand-in.
package com.applovin.mediation;

/** A loaded MAX ad. */
public interface MaxAd
{
	/** What one impression earns, in dollars: the request's floor ("jC7Fp", per thousand) / 1000, else 0. */
	double getRevenue();

	String getNetworkName();

	/** The demand source within the network; null for the stand-in. */
	String getDspId();

	String getCreativeId();
}

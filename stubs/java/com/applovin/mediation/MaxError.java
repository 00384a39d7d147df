// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxError: no real network; the
// only error is no fill.
package com.applovin.mediation;

/** Why a load failed. */
public interface MaxError
{
	String getMessage();
}

// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxAdRequestListener: no real
// network; every ad comes from the local stand-in.
package com.applovin.mediation;

/** Told on the main thread when a load's request starts, before its answer. */
public interface MaxAdRequestListener
{
	void onAdRequestStarted(String adUnitId);
}

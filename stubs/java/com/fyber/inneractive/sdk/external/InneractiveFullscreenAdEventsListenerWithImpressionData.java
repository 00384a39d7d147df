// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** A full-screen events listener that is told the impression data instead of the plain impression. */
public interface InneractiveFullscreenAdEventsListenerWithImpressionData extends InneractiveFullscreenAdEventsListener
{
	void onAdImpression(InneractiveAdSpot spot, ImpressionData impressionData);
}

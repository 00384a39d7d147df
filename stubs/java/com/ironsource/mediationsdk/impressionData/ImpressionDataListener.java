// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.impressionData;

/** Told the impression data of each mediated ad shown. */
public interface ImpressionDataListener
{
	void onImpressionSuccess(ImpressionData impressionData);
}

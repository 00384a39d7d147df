// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** What happens to a banner (ad view). */
public interface InneractiveAdViewEventsListener
{
	void onAdImpression(InneractiveAdSpot spot);

	void onAdClicked(InneractiveAdSpot spot);

	void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);

	void onAdWillOpenExternalApp(InneractiveAdSpot spot);

	void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error);

	void onAdExpanded(InneractiveAdSpot spot);

	void onAdResized(InneractiveAdSpot spot);

	void onAdCollapsed(InneractiveAdSpot spot);
}

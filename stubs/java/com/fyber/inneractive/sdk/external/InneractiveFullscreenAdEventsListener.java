// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** What happens to a shown full-screen ad. */
public interface InneractiveFullscreenAdEventsListener
{
	void onAdImpression(InneractiveAdSpot spot);

	void onAdClicked(InneractiveAdSpot spot);

	void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);

	void onAdWillOpenExternalApp(InneractiveAdSpot spot);

	void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error);

	void onAdDismissed(InneractiveAdSpot spot);
}

// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** One ad placement: its unit controller, its request and the loaded ad. */
public interface InneractiveAdSpot
{
	void addUnitController(InneractiveUnitController controller);

	void setRequestListener(RequestListener listener);

	/** Loads an ad; the answer comes to the request listener on the main thread. */
	void requestAd(InneractiveAdRequest request);

	boolean isReady();

	/** The unit controller that shows the loaded ad; null before a request succeeds. */
	InneractiveUnitController getSelectedUnitController();

	void destroy();

	/** The answer to requestAd. */
	interface RequestListener
	{
		void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

		void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
	}
}

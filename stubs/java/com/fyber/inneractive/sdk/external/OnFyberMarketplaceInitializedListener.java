// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** Told once when InneractiveAdManager.initialize has finished. */
public interface OnFyberMarketplaceInitializedListener
{
	void onFyberMarketplaceInitialized(FyberInitStatus status);

	/** How the initialisation went. */
	enum FyberInitStatus
	{
		SUCCESSFULLY,
		INVALID_APP_ID
	}
}

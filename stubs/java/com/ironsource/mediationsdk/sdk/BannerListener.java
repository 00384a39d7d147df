// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** What happens to a mediated banner. */
public interface BannerListener
{
	void onBannerAdLoaded();

	void onBannerAdLoadFailed(IronSourceError error);

	void onBannerAdClicked();
}

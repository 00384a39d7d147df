// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.demandOnly;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** What happens to a demand-only banner; each call names its instance. */
public interface ISDemandOnlyBannerListener
{
	void onBannerAdLoaded(String instanceId);

	void onBannerAdShown(String instanceId);

	void onBannerAdLoadFailed(String instanceId, IronSourceError error);

	void onBannerAdClicked(String instanceId);

	void onBannerAdLeftApplication(String instanceId);
}

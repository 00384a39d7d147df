// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.demandOnly;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** What happens to a demand-only rewarded video; each call names its instance. */
public interface ISDemandOnlyRewardedVideoListener
{
	void onRewardedVideoAdLoadSuccess(String instanceId);

	void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error);

	void onRewardedVideoAdOpened(String instanceId);

	void onRewardedVideoAdClosed(String instanceId);

	void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error);

	void onRewardedVideoAdClicked(String instanceId);

	void onRewardedVideoAdRewarded(String instanceId);
}

// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.demandOnly;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** What happens to a demand-only interstitial; each call names its instance. */
public interface ISDemandOnlyInterstitialListener
{
	void onInterstitialAdReady(String instanceId);

	void onInterstitialAdLoadFailed(String instanceId, IronSourceError error);

	void onInterstitialAdOpened(String instanceId);

	void onInterstitialAdClosed(String instanceId);

	void onInterstitialAdShowFailed(String instanceId, IronSourceError error);

	void onInterstitialAdClicked(String instanceId);
}

// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinAdRewardListener: no real
// network; the reward is granted locally, never checked with a server.
package com.applovin.sdk;

import java.util.Map;

/** Told on the main thread whether the user earned a rewarded ad's reward. */
public interface AppLovinAdRewardListener
{
	/** The reward was earned; response holds the reward's details. */
	void userRewardVerified(AppLovinAd ad, Map<String, String> response);

	void userOverQuota(AppLovinAd ad, Map<String, String> response);

	void userRewardRejected(AppLovinAd ad, Map<String, String> response);

	/** The reward could not be checked; code says why. */
	void validationRequestFailed(AppLovinAd ad, int code);
}

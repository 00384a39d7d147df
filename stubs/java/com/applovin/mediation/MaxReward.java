// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxReward: the reward of a
// rewarded ad; the stand-in's reward has nothing in it.
package com.applovin.mediation;

/** Given to MaxRewardedAdListener.onUserRewarded. */
public interface MaxReward
{
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads, rewarded): the reward a rewarded ad
// earns; no caller reads it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem
{
}

// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), the rewarded ad
// AppLovinIncentivizedInterstitial: no real network; the ad is shown by the local stand-in and the
// reward is granted locally.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/** A rewarded ad for a zone: preload, then show once per load. */
public class AppLovinIncentivizedInterstitial
{
	private final String zoneId;
	private final AppLovinSdk sdk;
	/** The loaded ad not yet shown; null otherwise. */
	private AppLovinAd ad;

	private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk)
	{
		this.zoneId = zoneId;
		this.sdk = sdk;
	}

	public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk)
	{
		return new AppLovinIncentivizedInterstitial(zoneId, sdk);
	}

	/**
	 * Loads an ad for the zone; then on the main thread adReceived, or failedToReceiveAd (204, no
	 * fill, when the zone id contains "nofill").
	 */
	public void preload(AppLovinAdLoadListener listener)
	{
		ad = null;
		sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener()
		{
			@Override
			public void adReceived(AppLovinAd received)
			{
				ad = received;
				listener.adReceived(received);
			}

			@Override
			public void failedToReceiveAd(int code)
			{
				listener.failedToReceiveAd(code);
			}
		});
	}

	public boolean isAdReadyToDisplay()
	{
		return ad != null;
	}

	/**
	 * Shows the loaded ad full screen: adDisplayed, videoPlaybackBegan, videoPlaybackEnded, and
	 * when it ran to its end userRewardVerified; then adHidden. No click is told.
	 */
	public void show(Context context, AppLovinAdRewardListener rewardListener,
			AppLovinAdVideoPlaybackListener videoListener, AppLovinAdDisplayListener displayListener)
	{
		AppLovinAd shown = ad;
		ad = null;
		AppLovinInterstitialAd.show(context, "rewarded", shown, displayListener, videoListener, null, rewardListener);
	}
}

// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinInterstitialAdDialog: no real
// network; the ad is shown by the local stand-in.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/** Shows a loaded interstitial; from AppLovinInterstitialAd.create. */
public interface AppLovinInterstitialAdDialog
{
	void setAdClickListener(AppLovinAdClickListener listener);

	void setAdDisplayListener(AppLovinAdDisplayListener listener);

	void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener);

	/**
	 * Shows the ad full screen: adDisplayed, videoPlaybackBegan, videoPlaybackEnded, [adClicked],
	 * then adHidden, all on the main thread.
	 */
	void showAndRender(AppLovinAd ad);
}

/*
 * Connects the Vungle SDK to the MWAdNetAdapter base for interstitial, rewarded and banner ads.
 * The SDK is initialized once per process, and the GDPR or CCPA settings are applied in the init
 * success callback. request reuses an ad that can still play; otherwise it creates and loads a new
 * RewardedAd or InterstitialAd. The same listener callbacks serve banners and full-screen ads, and
 * the banners field decides which path runs. A reward that arrives while the ad is still on screen
 * is held in needReward until onAdEnd. Each banner loads into a BannerAd, is attached to a reused
 * FrameLayout by getBannerView, and is finished by clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BannerAd;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BannerAdSize;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

import java.util.HashMap;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedAdListener, BannerAdListener {

	/**
	 * Shared across instances; realStartNet initializes with this value, not with the instance's
	 * own netID.
	 */
	protected static String vungleAppID;

	/**
	 * Set when the reward callback fires before the ad is dismissed; onAdEnd consumes it and
	 * display resets it.
	 */
	boolean needReward;

	private static boolean started;
	/**
	 * Per instance, unlike the Unity adapter; set by onAdStart and cleared on end, load failure,
	 * request and startNet.
	 */
	protected boolean displaying;

	private int bannerErrors;
	/**
	 * Marks an outstanding banner load, so the load and failure callbacks forward to the tier only
	 * once per getBanner.
	 */
	private boolean bannerRequested;
	private FrameLayout bannerView;

	private InterstitialAd interstitialAd;
	private RewardedAd rewardedAd;
	private BannerAd vungleBanner;
	/**
	 * The init callbacks report the SDK init event against the adapter that started
	 * initialization.
	 */
	private static MWAdNetAdapter initInstance;

	@Override
	public void adapterInit(JSONObject object) {
		netName = "Vungle";
		tdPlacementID = zoneID;
		// Only a null zone id is rejected; an empty one passes on.
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}
		if (Build.VERSION.SDK_INT < 21) {
			unusable = true;
			return;
		}

		checkUnity();
		if (vungleAppID == null) {
			vungleAppID = netID;
		}
		if (!vungleAppID.equals(netID)) {
			controller.logConfigError("netid mismatch on source: " + sourceName);
		}
		bannerErrors = 0;
	}

	@Override
	public String getSDKVersion() {
		return VungleAds.getSdkVersion();
	}

	public boolean realStartNet() {
		if (!started) {
			started = true;
			sdkStartTime = System.currentTimeMillis();
			sdkInitTime = sdkStartTime;
			initInstance = this;
			VunglePrivacySettings.setPublishAndroidId(false);
			// The settings below take effect only after init succeeds. Examples: under GDPR, the
			// status follows consentObtained; otherwise "1YYN" sets CCPA false, "1YNN" sets true,
			// and any other string leaves it untouched.
			VungleAds.init(activity.getApplicationContext(), vungleAppID, new InitializationListener() {
				@Override
				public void onSuccess() {
					log("Vungle initialized");
					if (controller.subjectToGDPR) {
						if (controller.consentObtained) {
							VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
						} else {
							VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
						}
					} else {
						String consent = controller.getCCPAPrivacyString();
						if ((consent != null) && (consent.length() == 4)) {
							if (consent.charAt(2) == 'Y') {
								VunglePrivacySettings.setCCPAStatus(false);
							} else if (consent.equals("1YNN")) {
								VunglePrivacySettings.setCCPAStatus(true);
							}
						}
					}
					sdkInitTime = System.currentTimeMillis() - sdkInitTime;
					controller.addSWSDKInitEvent(MWVungleAdapter.initInstance, null, netName, getSDKVersion());
				}

				@Override
				public void onError(VungleError vungleError) {
					log("Vungle init failed: " + vungleError.getMessage());
					sdkInitTime = System.currentTimeMillis() - sdkInitTime;
					controller.addSWSDKInitEvent(MWVungleAdapter.initInstance, vungleError.getMessage(), netName, getSDKVersion());
				}
			});
		}
		return true;
	}

	@Override
	public boolean startNet() {
		// displaying is cleared even when bidding defers initialization.
		displaying = false;
		if (controller.vungleBidding) {
			return true;
		}
		return realStartNet();
	}

	@Override
	public void revokeConsent() {
		// Revoking sets GDPR false for GDPR subjects and otherwise sets CCPA false, with no
		// privacy string check.
		if (controller.subjectToGDPR) {
			VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
		} else {
			VunglePrivacySettings.setCCPAStatus(false);
		}
	}

	@Override
	public boolean isAdReady() {
		if (displaying) {
			return false;
		}
		if (!enabled) {
			return false;
		}

		// An exception from canPlayAd is swallowed and treated as not ready.
		try {
			if (rewarded) {
				if (rewardedAd != null) {
					return rewardedAd.canPlayAd();
				}
			} else {
				if (interstitialAd != null) {
					return interstitialAd.canPlayAd();
				}
			}
		} catch (Throwable t) {
			// ignore
		}

		return false;
	}

	@Override
	public boolean request() {
		if (!VungleAds.isInitialized()) {
			log("request: not yet initialized");
			if (controller.vungleBidding && !MWMWX2Adapter.mwxVungleStarted) {
				realStartNet();
			}
			return false;

		}
		displaying = false;
		// An ad loaded earlier that can still play is reported at once, with no new load.
		if (isAdReady()) {
			requestSuccess();
			return true;
		}

		AdConfig config = new AdConfig();
		if (rewarded) {
			// The back button is enabled immediately only for interstitials.
			config.setBackButtonImmediatelyEnabled(false);
			// Each load replaces the previous ad object; passing null gives no ad markup.
			rewardedAd = new RewardedAd(activity, zoneID, config);
			rewardedAd.setAdListener(this);
			rewardedAd.load(null);
		} else {
			config.setBackButtonImmediatelyEnabled(true);
			interstitialAd = new InterstitialAd(activity, zoneID, config);
			interstitialAd.setAdListener(this);
			interstitialAd.load(null);
		}
		return true;
	}

	@Override
	public boolean display() {
		if (!isAdReady()) {
			return false;
		}

		// Cleared before play so a reward held from an earlier show cannot carry over.
		needReward = false;
		if (!rewarded) {
			controller.silenceForDSP(netName, null);
		}
		controller.setNoStartStop();
		if (rewarded) {
			rewardedAd.play(activity);
		}
		else {
			interstitialAd.play(activity);
		}

		return true;
	}

	@Override
	public void onAdEnd(BaseAd baseAd) {
		displaying = false;
		// On a banner instance, onAdEnd only clears displaying; there is no dismissal or reward.
		if (banners) {
			return;
		}

		adDismissed();
		if (rewarded) {
			if (needReward) {
				needReward = false;
				adRewarded();
			}
		}
	}


	@Override
	public void onAdStart(BaseAd baseAd) {
		displaying = true;
	}

	@Override
	public void onAdLoaded(BaseAd baseAd) {
		// The creative id is recorded for banner and full-screen loads alike.
		adID = baseAd.getCreativeId();
		if (banners) {
			if (bannerRequested) {
				bannerRequested = false;
				if (activeTier != null) {
					activeTier.bannerLoaded(this);
				}
			}
			return;
		}

		requestSuccess();
	}


	@Override
	public void onAdFailedToLoad(BaseAd baseAd, VungleError vungleError) {
		try {
			displaying = false;
			if ((vungleError != null) && (vungleError.getMessage() != null)) {
				log("onError: " + vungleError.getLocalizedMessage());
			}

			if (banners) {
				if (bannerRequested) {
					bannerRequested = false;
					// Dropping the failed banner lets getBanner create a new one, since it refuses
					// while vungleBanner is set. With attempts = 2, the third failure disables the
					// adapter.
					vungleBanner = null;
					bannerErrors++;
					if (bannerErrors > attempts) {
						disableAdapter();
					}
					if (activeTier != null) {
						activeTier.bannerLoadFailed(this);
					}
				}
				return;
			}

			// A full-screen failure is reported only while a request is in progress.
			if (requestInProgress) {
				requestError();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void onAdRewarded(BaseAd baseAd) {
		// if the ad is still showing, the reward is granted once it ends
		if (dismissed) {
			adRewarded();
		}
		else {
			needReward = true;
		}
	}

	@Override
	public void onAdLeftApplication(BaseAd baseAd) {
	}

	@Override
	public void onAdClicked(BaseAd baseAd) {
		reportClick();
	}

	@Override
	public void onAdImpression(BaseAd baseAd) {
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public View getBannerView() {
		displayTime = System.currentTimeMillis();
		// Returns null when no banner is loaded; otherwise the SDK banner view is attached to the
		// reused container.
		if (vungleBanner != null) {
			bannerView.addView(vungleBanner.getBannerView());
			return bannerView;
		}
		return null;
	}

	private int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public boolean getBanner(Activity activity) {
		try {
			log("getBanner");
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				// Only logged; the method carries on off the main thread.
				controller.logCriticalError("getBanner should be called on main thread", null);
			}

			// One banner at a time: clearBanner or a load failure must null vungleBanner first.
			if (vungleBanner != null) {
				log("Vungle banner already showing");
				return false;
			}
			if (!VungleAds.isInitialized()) {
				log("Vungle not yet initialized");
				if (controller.vungleBidding && !MWMWX2Adapter.mwxVungleStarted) {
					realStartNet();
				}
				return false;
			}
			// The container is created once and reused; its size is fixed when it is first built.
			if (bannerView == null) {
				bannerView = new FrameLayout(controller.getActivity(), null);
				bannerView.setHorizontalScrollBarEnabled(false);
				bannerView.setVerticalScrollBarEnabled(false);
				if (controller.isTablet()) {
					bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
				} else {
					bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
				}
			}
			if (controller.isTablet()) {
				vungleBanner = new BannerAd(this.activity, zoneID, BannerAdSize.BANNER_LEADERBOARD);
			} else {
				vungleBanner = new BannerAd(this.activity, zoneID, BannerAdSize.BANNER);
			}

			// Set before load so the callbacks recognize this load as a banner request.
			bannerRequested = true;
			vungleBanner.setAdListener(this);
			vungleBanner.load(null);
			return true;
		}
		catch (Throwable t) {
			log("Exception in getBanner");
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public void clearBanner() {
		try {
			log("clearBanner");
			if (vungleBanner != null) {
				// Emptying the container before finishing keeps it reusable for the next banner.
				bannerView.removeAllViews();
				vungleBanner.finishAd();
				vungleBanner = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
				// The click flag is reset for each banner.
				clicked = false;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			vungleBanner = null;
		}
	}

	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}

	@Override
	public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {
		log("onAdFailedToPlay");
		adDismissed();
		if (rewarded) {
			controller.addSWDisplayErrorEvent("rewarded", this, vungleError.getMessage());
		}
		else {
			controller.addSWDisplayErrorEvent("interstitial", this, vungleError.getMessage());
		}
		// A play failure dismisses the ad, records the display error and disables the adapter.
		disableAdapter();
	}

	@Override
	public void addInfoToEvent(HashMap<String, Object> event) {

	}
}

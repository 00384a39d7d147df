/*
 * Public facade that passes nearly every call to one MWAdNetController, created by the
 * five-argument constructor and stamped with VERSION. Calls that take a placement store the
 * location on the controller first and then ask it to show an interstitial, rewarded, banner or
 * native ad. Static methods set process-wide flags and need no instance. The no-argument
 * constructor leaves controller null, and of the instance methods only revokeConsent, getGender,
 * getAgeRange and getNative check for that, while displayInternalRewardedAd turns any throwable
 * into false.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.List;

public class AdControl2
{
	public static final String VERSION = "3.2.8";

	/**
	 * Static, so every instance shares one value, and it can be set before any instance exists.
	 */
	public static int BuildType;
	public static void setBuildType(int mwBuildType) {
		BuildType = mwBuildType;
	}

	public static String getMWXGlobalID() {
		return MWESController.getMWID();
	}

	public void revokeConsent() {
		if (controller != null) {
			controller.revokeConsent();
		}
	}

	private MWAdNetController controller;

	public AdControl2() {
	}
	
	public AdControl2(MWActivity a, String skey, AdTestListener2 testListener, boolean enabled, boolean logEnabled)
	{
		Log.i("AdControl2", "Version=" + VERSION);
		controller = new MWAdNetController(a, skey, testListener, enabled, logEnabled);
		controller.version = VERSION;
	}

	public static void setAndroidGo() {
		MWAdNetController.AndroidGo = true;
	}
	
	/**
	 * Writes the Unity flag both to the controller and to the contextual params util so that the
	 * two agree; the controller must already exist.
	 */
	protected void setUnity(boolean unity, String unityVersion) {
		controller.unity = unity;
		MWXContextualParamsUtil.setIsUnity(unity);
		controller.unityVersion = unityVersion;
	}
	
	public AdParams2 getAdParams() {
		return controller.getAdParams();
	}

	public MWAdNetController getController() {
		return controller;
	}
	
	/**
	 * This is an instance method, but it writes the static MWAdNetController.logging, so it
	 * changes logging for every controller.
	 */
	public void setLogging(boolean enabled) {
		MWAdNetController.logging = enabled;
	}
	
	public void setAudioManager(AudioManager audioManager) {
		controller.audio = audioManager;
	}	
	
	public String getCachedAdInfo() {
		return controller.getCachedAdInfo();
	}

	public boolean onBackPressed() {
		return controller.onBackPressed();
	}

	public String getGender() {
		if (controller == null) {
			return null;
		}
		return controller.mwGender;
	}

	public String getAgeRange() {
		if (controller == null) {
			return null;
		}
		return controller.mwAgeRange;
	}

	public void allowDemographicAds() {
		controller.allowDemographicAds();
	}
	
	public int getDisplayTaskDelayTime() {
		// if no ad has been shown yet, use the shorter rapid delay when one is set
		if ((controller.adsShown == 0) && (controller.rapidAdDelay > 0)) 
			return controller.rapidAdDelay;
		// For example, adsShown 0 with rapidAdDelay 3 returns 3, while adsShown 2, or a
		// rapidAdDelay of 0, falls through to adDelayTime.
		return controller.adDelayTime;
	}
	public long getMinTime() {
		return controller.getMinAdTime();
	}

	public boolean getAdWasDisplayed() {
		return controller.adWasDisplayed;
	}
	
	public boolean isAdDisplaying() {		
		return controller.isAdDisplaying();
	}

	public String getSDKVersionFromSource(String className) {
		return controller.getSDKVersionFromSource(className);
	}

	public long getLastAdTime()
	{
		return controller.lastAdTime;
	}	
	
	public String getLastAdNets() {
		return controller.getLastAdNets();
	}
	
	public String getAdvertisingID() {
		return controller.deviceAdvertisingID;
	}
	
	public boolean isTimeForAd() {
		return controller.isTimeForAd();
	}	
	
	/**
	 * The placement is stored before the display call so that the controller can read it during
	 * that call. The no-argument overload passes null, which also clears a location left by an
	 * earlier call.
	 */
	public boolean displayAd(String location) {
		controller.placement = location;
		return controller.displayAd(true);
	}
	
	public boolean displayAdTime(int timeSinceLastAd, String location) {
		controller.placement = location;
		return controller.displayAdTime(timeSinceLastAd);		
	}
	
	public boolean displayAd() {
		return displayAd(null);
	}
	
	public boolean displayAdTime(int timeSinceLastAd) {
		return displayAdTime(timeSinceLastAd, null);		
	}

	public boolean isOfferwallAvailable() {
		return controller.isOfferwallAvailable();
	}

	public boolean displayOfferwall() {
		return controller.displayOfferwall();
	}
	
	public String getLastDisplayAdNetworkName() {
		return controller.getLastDisplayAdNetworkName();
	}

	public boolean displayRewardedAd(String location) {
		controller.placement = location;
		return controller.displayRewardedAd();
	}

	/**
	 * Rewarded and interstitial calls share the placement field, so each call overwrites the
	 * location that the other set.
	 */
	public boolean displayRewardedAdWithTierName(String tierName, String location) {
		controller.placement = location;
		return controller.displayRewardedAd(tierName);
	}

	public boolean displayRewardedAdWithTierName(String tierName) {
		return displayRewardedAdWithTierName(tierName, null);
	}

	public List<String> getRewardedTierNames() {
		return controller.getRewardedTierNames();
	}

	public boolean displayRewardedAd() {
		return displayRewardedAd(null);
	}
	
	public String getLastRewardedAdNetworkName() {
		return controller.getLastRewardedAdNetworkName();
	}
	
	public String getLastRewardedAdSourceName() {
		return controller.getLastRewardedAdSourceName();
	}
	
	public boolean getLastRewardedAdClicked() {
		return controller.getLastRewardedAdClicked();
	}

	public boolean isRewardedAdAvailable() {
		return controller.isRewardedAdAvailable();
	}

	public boolean isRewardedAdAvailable(String tierName) {
		return controller.isRewardedAdAvailable(tierName);
	}

	public void activateRewardedAd() {
		controller.activateReward();
	}

	public void activateRewardedAd(String tierName) {
		controller.activateReward(tierName);
	}

	/**
	 * Banners keep their own placementBanner field, which clearBanner resets to null after the
	 * controller has cleared the banner.
	 */
	public View getBanner(Activity activity, String location) {
		controller.placementBanner = location;
		return controller.getBanner(activity);
	}
	
	public View getBanner(Activity activity) {
		return getBanner(activity, null);
	}

	public void clearBanner() {
		controller.clearBanner();
		controller.placementBanner = null;
	}

	/**
	 * Returns false without touching the request when no controller exists; otherwise it stores
	 * the native placement and hands the request to the controller.
	 */
	public boolean getNative(Activity activity, ACNativeAdRequest acNativeAdRequest, String location) {
		if (controller == null)
			return false;

		controller.placementNative = location;
		return controller.getNative(activity, acNativeAdRequest);
	}

	public boolean getNative(Activity activity, ACNativeAdRequest acNativeAdRequest) {
		return getNative(activity, acNativeAdRequest, null);
	}

	public String getBackupInternalURL() {
		return controller.backupInternalURL;
	}

	public String getCurrentInternalURL() {
		return controller.currentInternalURL;
	}

	public String getCurrentInternalKochavaURL() {
		return controller.currentInternalKochavaURL;
	}

	public boolean getInternalAdShowing() {
		return controller.internalAdShowing;
	}

	public void setInternalAdShowing(boolean showing) {
		controller.internalAdShowing = showing;
	}

	public void internalAdDismiss() {
		controller.internalAdDismiss();
	}

	public void optOutCCPA() {
		controller.optOutCCPASaleOfData();
	}

	public void optInCCPA() {
		controller.optInCCPASaleOfData();
	}

	public void setBannerRefreshTime(int time) {controller.setBannerRefreshTime(time);}

	/**
	 * The overloads with no type delegate with a null type, and the controller decides how null is
	 * counted.
	 */
	public int getTotalAdsDisplayed() { return getTotalAdsDisplayed(null); }
	public int getTotalAdsDisplayed(MWAdNetController.AdTypes type) { return controller.getTotalAdsDisplayed(type); }

	//used for tracking total ads revenue
	public double getTotalAdsRevenue() { return getTotalAdsRevenue(null); }
	public double getTotalAdsRevenue(MWAdNetController.AdTypes type) { return controller.getTotalAdsRevenue(type); }

	public boolean isInterstitialReady() { return controller.isInterstitialReady(); }

	/**
	 * Any throwable, including the one from calling a null controller, is printed and reported as
	 * false.
	 */
	public boolean displayInternalRewardedAd() 	{
		try {
			return controller.displayInternalRewardedAd();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		
	}

}

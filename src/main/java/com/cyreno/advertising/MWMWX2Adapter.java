/*
 * Connects the ad controller to the MWX2 ad library for interstitial, rewarded and banner ads, and
 * adds bidding tokens from the Unity, Vungle, Google and FAN sources to each request. adapterInit
 * reads the JSON config and decides which tokens to send, and startNet starts each needed SDK only
 * once, guarded by static or controller flags. request leads to finishRequest, which builds a
 * targeting map, attaches tokens and loads the ad; when a Google query token is wanted, the load
 * waits for it. Load and fail callbacks record the response info that drives prices and event
 * fields, and a refresh either discards the current ad or parks it in the save fields until the
 * new request resolves. Banners are either loaded on demand or precached in a background view that
 * getBanner promotes.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VunglePrivacySettings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2Adapter extends MWAdNetAdapter implements MWXBannerListener, MWXInterstitialListener,
	           MWXRewardableListener, IUnityAdsInitializationListener
{
	/**
	 * Set to this adapter when it starts an SDK, and passed to the init events that the SDK
	 * callbacks report.
	 */
	private MWAdNetAdapter initInstance = null;

	/**
	 * interstitial holds the current request or ad; saveInterstitial holds the previous one while
	 * a retain-old refresh runs, so it can be restored if the new request fails or cleaned up if
	 * it succeeds.
	 */
	private MWXInterstitial interstitial;
	private MWXInterstitial saveInterstitial;
	private MWXBanner bannerView;
	private MWXBanner precacheView;
	private MWXBanner displayView;

	/**
	 * Same current and parked pair as the interstitial fields, for rewarded ads.
	 */
	private MWXRewardable rewardedAd;
	private MWXRewardable saveRewardedAd;

	/**
	 * Response info for the parked ad, the current ad, and the precached banner; onBannerLoaded
	 * moves precacheInfo into info.
	 */
	private MWMoPubAdInfo saveInfo;
	private MWMoPubAdInfo info;
	private MWMoPubAdInfo precacheInfo;

	private String primaryHost;
	private String appID;
	private String appSignature;

	/**
	 * bannerErrors counts banner and precache failures, and more than attempts of them disables
	 * the adapter; precacheFails sets the precache retry delay and is reset in startNet.
	 */
	private int bannerErrors;
	private int precacheFails;

	/**
	 * True from a refresh that parked a ready ad until the new request's load or fail callback;
	 * isAdReady reports false the whole time.
	 */
	private boolean refreshInProgressRetainOld;
	private boolean refreshed;
	private boolean precachingBanners;

	/**
	 * adReceived lets a fail callback that arrives after a load, with no request in progress, be
	 * treated as expiry; firstRequest gives only the first request its short delay.
	 */
	private boolean adReceived;
	private boolean firstRequest;

	/**
	 * sendFBToken and sendUnityToken hold 0 or 1; these token flags can be cleared by config,
	 * Disable params, or a failed SDK init or Google query.
	 */
	private int sendFBToken;
	private boolean sendVungleToken;
	private boolean sendGoogleToken;

	/**
	 * The start time is when init began; the init time field holds the same stamp and is later
	 * subtracted from the current time to give the elapsed init duration.
	 */
	protected long VungleSdkStartTime;
	protected long UnitySdkStartTime;
	protected long GoogleSdkStartTime;

	protected long VungleSdkInitTime;
	protected long UnitySdkInitTime;
	protected long GoogleSdkInitTime;

	/**
	 * Static, so shared by all adapter instances: an SDK started by one instance is not started
	 * again, and its readiness gates token use in all of them.
	 */
	private static boolean VungleInitialized;
	private static boolean UnityInitialized;
	protected static boolean mwxVungleStarted;
	protected static boolean mwxUnityStarted;
	/**
	 * Set once the MWX session has started; request returns false until then.
	 */
	protected static boolean initialized;

	private String googlePlacement;

	private int sendUnityToken;

	private String unityGameID;
	private String unityPlacement;

	private String vungleAppID;
	private String vunglePlacement;

	/**
	 * JSONObject.getString throws when a key is missing, and each catch leaves the field null,
	 * which is then read as not configured. Keys read in one try share its outcome: if appid is
	 * missing, appsignature is not read either, and the same holds for the Unity and Vungle pairs.
	 * Disable params override config, and only a usable adapter raises the controller's bidding
	 * flags.
	 */
	@Override
	public void adapterInit(JSONObject adInfo)
	{
		netName = "MWX2";
		tdPlacementID = netID;

		firstRequest = true;

		// required parameters
		try {
			primaryHost = adInfo.getString("primaryhost");
		} catch (Throwable ignored) { primaryHost = null; };
		if (primaryHost == null)
		{
			controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
			unusable = true;
		}

		// A netID of any other length only logs a config error; the adapter stays usable.
		if (netID.length() != 36)
		{
			controller.logConfigError("Source=" + sourceName + ", netid should be 36 characters");
		}

		sendFBToken = 0;
		// optional parameters
		try {
			appID = adInfo.getString("appid");
			appSignature = adInfo.getString("appsignature");
		} catch (Throwable ignored) { }
		// Either zoneid or appid turns FAN tokens on, but both are required. For example, zoneid
		// set with no appid logs the appid error and marks the adapter unusable.
		if (zoneID != null || appID != null)
		{
			sendFBToken = 1;
			if (zoneID == null)
			{
				controller.logConfigError("Source=" + sourceName + " zoneid must be configured if appid is configured");
				unusable = true;
			}
			if (appID == null)
			{
				controller.logConfigError("Source=" + sourceName + " appid must be configured if zoneid is configured");
				unusable = true;
			}
		}

		sendUnityToken = 0;
		try {
			unityGameID = adInfo.getString("unitygameid");
			unityPlacement = adInfo.getString("unityplacement");
		} catch (Throwable ignored) { }
		if (unityGameID != null && unityPlacement != null)
		{
			sendUnityToken = 1;
		}

		sendVungleToken = false;
		try {
			vungleAppID = adInfo.getString("vungleappid");
			vunglePlacement = adInfo.getString("vungleplacement");
		} catch (Throwable ignored) { }
		if (vungleAppID != null && vunglePlacement != null)
		{
			sendVungleToken = true;
		}
		// Vungle tokens also need API level 21 or higher.
		if (Build.VERSION.SDK_INT < 21) {
			sendVungleToken = false;
		}

		sendGoogleToken = false;
		try {
			googlePlacement = adInfo.getString("googleplacement");
		} catch (Throwable ignored) { }
		if (googlePlacement != null)
		{
			sendGoogleToken = true;
		}

		if (controller.isNetDisabled("Vungle")) {
			sendVungleToken = false;
			log("Vungle bidding disabled by Disable param");
		}
		if (controller.isNetDisabled("FAN")) {
			sendFBToken = 0;
			log("FAN bidding disabled by Disable param");
		}
		if (controller.isNetDisabled("Unity")) {
			sendUnityToken = 0;
			log("Unity bidding disabled by Disable param");
		}
		if (controller.isNetDisabled("AdMob")) {
			sendGoogleToken = false;
			log("Google bidding disabled by Disable param");
		}
		if (!unusable) {
			if (sendUnityToken > 0) {
				controller.unityBidding = true;
			}
			if (sendVungleToken) {
				controller.vungleBidding = true;
			}
			if (sendGoogleToken) {
				controller.googleBidding = true;
			}
		}
	}

	@Override
	public boolean supportsBidder()
	{
		return true;
	}

	/**
	 * Returns 0 when the static floor is 0.02 or more; otherwise counts the enabled token sources
	 * and adds one more if any are on. For example, Google and Unity on gives 2 + 1 = 3, and none
	 * on gives 0.
	 */
	@Override
	public int supportsRVBidder() {

		if (priceFloor >= 0.02) {
			return 0;
		}
		int bidders = 0;
		if (sendGoogleToken) bidders++;
		if (sendVungleToken) bidders++;
		if (sendUnityToken > 0) bidders++;
		if (sendFBToken > 0) bidders++;
		if (bidders > 0) bidders++;
		return bidders;
	}

	/**
	 * Does nothing unless Unity was started; then withdraws GDPR consent when subject to GDPR and,
	 * separately, privacy consent on an opt-out string, so both can be committed in one call.
	 */
	@Override
	public void revokeConsent()
	{
		if (!mwxUnityStarted) {
			return;
		}
		com.unity3d.ads.metadata.MetaData unityMetaData = new com.unity3d.ads.metadata.MetaData(activity);
		if (controller.subjectToGDPR) {
			unityMetaData.set("gdpr.consent", false);
			unityMetaData.commit();
		}
		String consentString = controller.getCCPAPrivacyString();
		// Only a four-character US privacy string is used; an opt-out (third character "Y")
		// withdraws Unity consent here.
		if (consentString != null && consentString.length() == 4) {
			if (consentString.charAt(2) == 'Y') {
				unityMetaData.set("privacy.consent", false);
				unityMetaData.commit();
			}
		}
	}

	/**
	 * Runs once across all instances. Consent metadata is written before initialize: GDPR consent
	 * is set true when subject to GDPR with consent obtained. In every other case, a
	 * four-character string with Y third withdraws privacy consent, exactly 1YNN grants it, and
	 * anything else writes nothing. Initialize runs with test mode off and this adapter as
	 * listener, so the two Unity callbacks at the end receive the result.
	 */
	private void startUnity()
	{
		if (mwxUnityStarted) {
			return;
		}
		mwxUnityStarted = true;
		UnitySdkInitTime = UnitySdkStartTime = System.currentTimeMillis();
		initInstance = this;
		if (controller.subjectToGDPR && controller.consentObtained) {
			com.unity3d.ads.metadata.MetaData gdprMetaData = new com.unity3d.ads.metadata.MetaData(activity);
			gdprMetaData.set("gdpr.consent", true);
			gdprMetaData.commit();
		}
		else {
			String consentString = controller.getCCPAPrivacyString();
			if (consentString != null && consentString.length() == 4) {
				com.unity3d.ads.metadata.MetaData unityMetaData = new com.unity3d.ads.metadata.MetaData(activity);
				if (consentString.charAt(2) == 'Y') {
					unityMetaData.set("privacy.consent", false);
					unityMetaData.commit();
				}
				else if (consentString.equals("1YNN")) {
					unityMetaData.set("privacy.consent", true);
					unityMetaData.commit();
				}
			}
		}
		UnityAds.initialize(activity, unityGameID, false, this);
	}

	/**
	 * Runs once across all instances, with Android ID publishing turned off before init. Privacy
	 * status is set only after success, and follows consent when subject to GDPR or the same
	 * string rules as Unity otherwise. On error only this instance stops sending Vungle tokens;
	 * VungleInitialized stays false, so the other instances skip the token too.
	 */
	private void startVungle()
	{
		if (mwxVungleStarted) {
			return;
		}
		mwxVungleStarted = true;
		VungleSdkInitTime = VungleSdkStartTime = System.currentTimeMillis();
		initInstance = this;
		VunglePrivacySettings.setPublishAndroidId(false);
		VungleAds.init(activity.getApplicationContext(), vungleAppID, new com.vungle.ads.InitializationListener() {

			@Override
			public void onSuccess() {
				log("Vungle initialized");
				VungleInitialized = true;
				if (controller.subjectToGDPR) {
					if (controller.consentObtained) {
						VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
					} else {
						VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
					}
				} else {
					String consentString = controller.getCCPAPrivacyString();
					if (consentString != null && consentString.length() == 4) {
						if (consentString.charAt(2) == 'Y') {
							VunglePrivacySettings.setCCPAStatus(false);
						} else if (consentString.equals("1YNN")) {
							VunglePrivacySettings.setCCPAStatus(true);
						}
					}
				}
				sdkStartTime = VungleSdkStartTime;
				sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
				controller.addSWSDKInitEvent(initInstance, null, "Vungle", VungleAds.getSdkVersion());
			}

			@Override
			public void onError(com.vungle.ads.VungleError error) {
				log("Vungle init failed: " + error.getLocalizedMessage());
				sendVungleToken = false;
				sdkStartTime = VungleSdkStartTime;
				sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
				controller.addSWSDKInitEvent(initInstance, error.getMessage(), "Vungle", VungleAds.getSdkVersion());
			}
		});
	}

	/**
	 * The completion listener sets controller.admobInitialized and reports the elapsed init time
	 * in an init event.
	 */
	private void initializeAdmob()
	{
		log("initializeAdmob");

		GoogleSdkInitTime = GoogleSdkStartTime = System.currentTimeMillis();
		initInstance = this;
		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				log("AdMob initialization complete");
				controller.admobInitialized = true;
				sdkStartTime = GoogleSdkStartTime;
				sdkInitTime = System.currentTimeMillis() - GoogleSdkInitTime;
				controller.addSWSDKInitEvent(initInstance, null, "Google", MobileAds.getVersion().toString());
			}
		});
	}

	/**
	 * Runs initializeAdmob for the background thread, printing any exception instead of leaving it
	 * uncaught on that thread.
	 */
	private Runnable InitializeAdmobTask = new Runnable() {
		@Override
		public void run() {
			try {
				log("InitializeAdmobTask");
				initializeAdmob();
			}
			catch (Throwable t) { t.printStackTrace(); }
		}
	};

	/**
	 * Marks which AdMob formats the controller blocks: interstitial when this adapter serves
	 * neither banners nor rewarded, and rewarded when it serves rewarded. These flags are set on
	 * every call, even after AdMob has started. The init itself runs once per controller, on a
	 * max-priority thread when admobBackgroundInit is set, and on the calling thread otherwise.
	 */
	public void startGoogle()
	{
		if (!banners && !rewarded) {
			controller.admobIntBlocked = true;
		}
		if (rewarded) {
			controller.admobRwdBlocked = true;
		}
		if (controller.admobStarted) {
			return;
		}
		controller.admobStarted = true;
		if (controller.admobBackgroundInit) {
			Thread t = new Thread(InitializeAdmobTask);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		else {
			initializeAdmob();
		}
	}

	/**
	 * Resets the precache backoff, asks the controller for a FAN token if there is none yet, and
	 * starts each SDK whose token is wanted. Only the first adapter to get here starts the MWX
	 * session. Returns true on both paths.
	 */
	@Override
	public boolean startNet()
	{
		precacheFails = 0;
		if (sendFBToken == 1 && !unusable && controller.FBToken == null) {
			controller.getFBToken();
		}
		if (sendUnityToken == 1) {
			startUnity();
		}
		if (sendVungleToken) {
			startVungle();
		}
		if (sendGoogleToken) {
			startGoogle();
		}

		if (initialized) return true;
		MWXSettings.startSession(activity, primaryHost);
		initialized = true;
		return true;
	}

	/**
	 * Returns an empty string while no ad is ready, which includes a retain-old refresh.
	 */
	@Override
	public String bidderName()
	{
		if (isAdReady() && info != null && info.bidderName != null) {
			return info.bidderName;
		}
		return "";
	}

	@Override
	public void addInfoToEvent(HashMap<String, Object> msg)
	{
		if (info == null) {
			return;
		}
		if (info.adDomain != null) {
			msg.put("advertiser", info.adDomain);
		}
		if (info.bidderName != null) {
			msg.put("bidder", info.bidderName);
		}
		if (info.bidPrice != null) {
			msg.put("bid", info.bidPrice);
		}
		if (info.chargePrice != null) {
			msg.put("price", info.chargePrice);
		}
		if (info.adType != null) {
			msg.put("adtype", info.adType);
		}
	}

	/**
	 * Only rewards with a non-null type count.
	 */
	@Override public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward) {
		if (reward.getType() != null) {
			adRewarded();
		}
	}

	@Override public String getAdResponseInfo() {
		if (info == null) return null;
		return info.toString();
	}

	/**
	 * Reads the charge price whether or not the ad is ready. Missing or unparseable prices give
	 * 0.0; for example "1.25" gives 1.25.
	 */
	@Override public double getRealPrice() {
		if (info == null) return 0.0;
		if (info.chargePrice == null) return 0.0;

		double vRet;
		try {
			vRet = Double.parseDouble(info.chargePrice);
		}
		catch (Throwable t) { vRet = 0.0; }
		return vRet;
	}

	/**
	 * Missing info or price falls back to the base price, an ad that is not ready is worth 0.0,
	 * and a parse failure also falls back to the base price.
	 */
	@Override public double getAdPrice() {
		if (info == null) return super.getAdPrice();
		if (info.chargePrice == null) return super.getAdPrice();
		if (!isAdReady()) return 0.0;

		double vRet;
		try {
			vRet = Double.parseDouble(info.chargePrice);
		}
		catch (Throwable t) { vRet = super.getAdPrice(); }
		return vRet;
	}

	/**
	 * Asks the Google SDK for a query string for the rewarded or interstitial format, then
	 * finishes the load that finishRequest deferred. On success the query is attached as a google
	 * bidder with the hybrid flag. On failure Google tokens are turned off for this adapter and
	 * the ad loads without one. Both paths stop if the adapter was disabled in the meantime, and
	 * st times the query.
	 */
	private void sendSCARRequest() {

		final long st = System.currentTimeMillis();

		Bundle extras = new Bundle();
		extras.putString("query_info_type", "requester_type_2");
		AdRequest request = new AdRequest.Builder().setRequestAgent("gbid_for_inhouse")
				.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		AdFormat format;
		if (rewarded) {
			format = AdFormat.REWARDED;
		}
		else {
			format = AdFormat.INTERSTITIAL;
		}
		QueryInfo.generate(activity.getApplicationContext(), format, request, new QueryInfoGenerationCallback() {
			@Override
			public void onSuccess(QueryInfo queryInfo) {
				log("queryInfo request time=" + (System.currentTimeMillis() - st));
				if (!enabled) return;
				if (rewarded) {
					MWXBidderInfo bidInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
					bidInfo.add("is_hybrid_setup", controller.admobHybrid);
					rewardedAd.addBidderInfo(bidInfo);
					// The callback may run off the main thread; loadAd is used only when already
					// on it, and the activity variant is used otherwise.
					if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
						rewardedAd.loadAd();
					}
					else {
						rewardedAd.loadAdFromActivity(activity);
					}
				}
				else {
					MWXBidderInfo bidInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
					bidInfo.add("is_hybrid_setup", controller.admobHybrid);
					interstitial.addBidderInfo(bidInfo);
					if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
						interstitial.loadAd();
					}
					else {
						interstitial.loadAdFromActivity(activity);
					}
				}
			}

			@Override
			public void onFailure(String error) {
				log("SCAR error: " + error);
				sendGoogleToken = false;
				if (!enabled) return;
				if (rewarded) {
					if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
						rewardedAd.loadAd();
					}
					else {
						rewardedAd.loadAdFromActivity(activity);
					}
				}
				else {
					if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
						interstitial.loadAd();
					} else {
						interstitial.loadAdFromActivity(activity);
					}
				}
			}

		});
	}

	/**
	 * Banner form of the query step. The target is chosen by precachingBanners when the callback
	 * runs: precacheView gets precacheAd, and bannerView gets loadAd. The callback returns early
	 * if that view has been cleared since, for example by stopBannerPrecache.
	 */
	private void sendSCARBannerRequest() {

		final long st = System.currentTimeMillis();

		Bundle extras = new Bundle();
		extras.putString("query_info_type", "requester_type_2");
		AdRequest request = new AdRequest.Builder().setRequestAgent("gbid_for_inhouse")
				.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		AdFormat format = AdFormat.BANNER;
		QueryInfo.generate(activity.getApplicationContext(), format, request, new QueryInfoGenerationCallback() {
			@Override
			public void onSuccess(QueryInfo queryInfo) {
				log("queryInfo request time=" + (System.currentTimeMillis() - st));
				if (precachingBanners) {
					if (!enabled) return;
					if (precacheView == null) return;
					MWXBidderInfo bidInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
					bidInfo.add("is_hybrid_setup", controller.admobHybrid);
					precacheView.addBidderInfo(bidInfo);
					precacheView.precacheAd();
				}
				else {
					if (!enabled) return;
					if (bannerView == null) return;
					MWXBidderInfo bidInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
					bidInfo.add("is_hybrid_setup", controller.admobHybrid);
					bannerView.addBidderInfo(bidInfo);
					bannerView.loadAd();
				}
			}

			@Override
			public void onFailure(String error) {
				log("SCAR error: " + error);
				sendGoogleToken = false;
				if (precachingBanners) {
					if (!enabled) return;
					if (precacheView == null) return;
					precacheView.precacheAd();
				}
				else {
					if (!enabled) return;
					if (bannerView == null) return;
					bannerView.loadAd();
				}
			}

		});
	}

	/**
	 * Removing its own pending posts first means that if request queued it more than once, a
	 * single run does the work. It calls finishRequest directly, so the Unity and FAN checks in
	 * request are not made again after the wait.
	 */
	private Runnable RequestTask = new Runnable() {
		@Override
		public void run() {
			try { controller.getHandler().removeCallbacks(RequestTask); } catch (Throwable ignored) { }
			try {
				finishRequest();
			}
			catch (Throwable t) { t.printStackTrace(); }
		}
	};

	/**
	 * The floor is the highest of the controller bid price and each normal tier's active price.
	 * During a retain-old refresh it is raised to the parked ad's charge price, and 0.01 is added.
	 * For example, a bid of 1.50 and a tier at 2.00 give 2.01, and a parked ad charging 2.50 gives
	 * 2.51. If anything throws, the floor reached so far plus 0.01 is returned.
	 */
	private double getBidFloor() {
		double vFloor = 0.0;
		try {
			vFloor = controller.getBidPrice();
			if (controller.tiers != null) {
				for (MWAdNetTier tier : controller.tiers) {
					if (tier.isNormalTier()) {
						double p = tier.getActiveAdPrice();
						if (p > vFloor) vFloor = p;
					}
				}
			}
			if (refreshInProgressRetainOld && saveInfo != null && saveInfo.chargePrice != null) {
				double oc = Double.parseDouble(saveInfo.chargePrice);
				if (oc > vFloor) {
					return oc + 0.01;
				}
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
		return vFloor + 0.01;
	}

	/**
	 * Builds the targeting map and the new ad object, attaches bidder tokens, and then loads. When
	 * a Google token is wanted, the load is left to sendSCARRequest's callback and this method
	 * returns early.
	 */
	private void finishRequest()
	{
		HashMap<String, String> xTargeting = new HashMap<String, String>();
		// Numbers the ad about to be shown as one past the ads shown so far.
		xTargeting.put("mwadslot", String.valueOf(controller.getAdsShown() + 1));
		if (controller.subjectToGDPR) {
			xTargeting.put("gdpr", "1");
		}
		else {
			xTargeting.put("gdpr", "0");
		}
		if (controller.consentObtained) {
			xTargeting.put("consent", "1");
		}
		else {
			xTargeting.put("consent", "0");
		}
		long total = controller.getTotalDiskSpace();
		long avail = controller.getAvailableDiskSpace();
		// Storage is sent only when both sizes are positive.
		if (total > 0 && avail > 0) {
			xTargeting.put("totstorage", String.valueOf(total));
			xTargeting.put("availstorage", String.valueOf(avail));
		}
		// In a refresh with refreshOpt 3 whose saved interstitial came from FAN, the FAN token is
		// withheld from the new request. The same exclusion is applied below to Unity, Vungle and
		// Google, each based on the saved ad's source.
		if (sendFBToken > 0) {
			if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
					saveInterstitial.getAdResponse().isFANAd() && refreshOpt == 3) {
				log("refresh request excluding FAN ads");
			}
			else if (controller.FBToken != null) {
				xTargeting.put("fbtoken", controller.FBToken);
				xTargeting.put("fbappid", appID);
				if (appSignature != null) {
					xTargeting.put("fbbusinessid", appSignature);
				}
				xTargeting.put("fbplacement", zoneID);
			}
		}
		String consentString = controller.getCCPAPrivacyString();
		if (consentString != null && consentString.length() == 4) {
			xTargeting.put("us_privacy", consentString);
		}
		// The consent date is sent as whole seconds; for example, 90500 ms gives "90".
		xTargeting.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));
		// Reset before the refresh branch below, which records the floor of a refresh request.
		swAdRequestFloor = 0.0;
		// Bidder adapters send the computed floor, and only a refresh records it in
		// swAdRequestFloor. Non-bidders send the static priceFloor when it is positive.
		if (bidder) {
			double vFloor = getBidFloor();
			if (vFloor > 0.0) {
				xTargeting.put("mwbidprice", String.valueOf(vFloor));
				if (refreshing) {
					swAdRequestFloor = vFloor;
					log("requesting refreshed ad with floor " + swAdRequestFloor);
				}
			}
		}
		else {
			if (priceFloor > 0.0) {
				xTargeting.put("mwbidprice", String.valueOf(priceFloor));
			}
		}
		if (rewarded) {
			// The previous object is cleaned up before a new one replaces it. During a retain-old
			// refresh this field is already null, because saveAdState moved the object aside.
			if (rewardedAd != null) {
				rewardedAd.cleanup();
			}
			rewardedAd = MWXRewardable.getRewardable(activity, netID, xTargeting);
			rewardedAd.unityActivity = activity;
			rewardedAd.setListener(this);
			rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
			// A Unity token is added only when this instance wants one and the shared SDK has
			// finished init.
			if (sendUnityToken == 1 && UnityInitialized) {
				if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
						saveRewardedAd.getAdResponse().isUnityAd() && refreshOpt == 3) {
					log("refresh request excluding Unity ads");
				}
				else {
					String token = com.unity3d.ads.UnityAds.getToken();
					if (token != null) {
						MWXBidderInfo bidInfo = new MWXBidderInfo("unity", token, unityPlacement, unityGameID);
						rewardedAd.addBidderInfo(bidInfo);
					}
				}
			}
			if (sendVungleToken && VungleInitialized) {
				if (refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null &&
						saveRewardedAd.getAdResponse().isVungleAd() && refreshOpt == 3) {
					log("refresh request excluding Vungle ads");
				}
				else
				{
					String vungleToken = com.vungle.ads.VungleAds.getBiddingToken(activity);
					if (vungleToken != null) {
						MWXBidderInfo bidInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
						bidInfo.add("sdkver", com.vungle.ads.VungleAds.getSdkVersion());
						rewardedAd.addBidderInfo(bidInfo);
					}
				}
			}
			if (sendGoogleToken) {
				// On a first request, or a refresh that does not exclude Google, the load moves
				// into the query callback. Only a refresh under refreshOpt 3 whose saved ad came
				// from Google falls through and loads without a Google token.
				if (!refreshing) { // first request
					sendSCARRequest();
					return;
				}
				else if (saveRewardedAd == null || saveRewardedAd.getAdResponse() == null ||
						    !saveRewardedAd.getAdResponse().isGoogleAd() || refreshOpt != 3) {
					sendSCARRequest();
					return;
				}
				else
				{
					log("refresh request excluding Google ads");
				}
			}
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				rewardedAd.loadAd();
			}
			else {
				rewardedAd.loadAdFromActivity(activity);
			}
		}
		else {
			if (interstitial != null) {
				interstitial.cleanup();
			}
			interstitial = MWXInterstitial.getInterstitial(activity, netID, xTargeting);
			interstitial.unityActivity = activity;
			interstitial.setListener(this);
			interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
			if (sendUnityToken == 1 && UnityInitialized) {
				if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
						saveInterstitial.getAdResponse().isUnityAd() && refreshOpt == 3) {
					log("refresh request excluding Unity ads");
				}
				else {
					String token = com.unity3d.ads.UnityAds.getToken();
					if (token != null) {
						MWXBidderInfo bidInfo = new MWXBidderInfo("unity", token, unityPlacement, unityGameID);
						interstitial.addBidderInfo(bidInfo);
					}
				}
			}
			if (sendVungleToken && VungleInitialized) {
				if (refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null &&
						saveInterstitial.getAdResponse().isVungleAd() && refreshOpt == 3) {
					log("refresh request excluding Vungle ads");
				}
				else
				{
					String vungleToken = com.vungle.ads.VungleAds.getBiddingToken(activity);
					if (vungleToken != null) {
						MWXBidderInfo bidInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
						bidInfo.add("sdkver", com.vungle.ads.VungleAds.getSdkVersion());
						interstitial.addBidderInfo(bidInfo);
					}
				}
			}
			if (sendGoogleToken) {
				if (!refreshing) { // first request
					sendSCARRequest();
					return;
				}
				else if (saveInterstitial == null || saveInterstitial.getAdResponse() == null ||
						!saveInterstitial.getAdResponse().isGoogleAd() || refreshOpt != 3) {
					sendSCARRequest();
					return;
				}
				else
				{
					log("refresh request excluding Google ads");
				}
			}
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				interstitial.loadAd();
			}
			else {
				interstitial.loadAdFromActivity(activity);
			}
		}
	}

	/**
	 * Returns false only before the MWX session starts. Clears info and adReceived, then delays
	 * finishRequest by 2000 ms while Unity init or the FAN token is pending, or by 200 ms on the
	 * very first request, and otherwise loads now. The first-request delay is used up only on a
	 * call that takes neither earlier wait.
	 */
	@Override
	public boolean request()
	{
		if (!initialized) return false;
		MWXSettings.mwid = MWESController.getMWID();
		adReceived = false;
		info = null;

		if (sendUnityToken == 1 && !UnityInitialized) {
			log("Unity not yet initialized, delaying");
			controller.getHandler().postDelayed(RequestTask, 2000);
			return true;
		}

		if (sendFBToken > 0 && controller.FBToken == null) {
			// need to wait for a token from Facebook to finish this request
			log("FAN token not ready, delaying");
			controller.getHandler().postDelayed(RequestTask, 2000);
			return true;
		}

		// short delay before the first request
		if (firstRequest) {
			firstRequest = false;
			controller.getHandler().postDelayed(RequestTask, 200);
			return true;
		}
		finishRequest();
		return true;
	}

	/**
	 * Save info and object references so that we can
	 * proceed with a refresh and restore the existing values
	 * if the refreshed ad request fails.
	 */
	private void saveAdState() {
		saveInterstitial = interstitial;
		saveRewardedAd = rewardedAd;
		saveInfo = info;
		interstitial = null;
		rewardedAd = null;
		info = null;
	}

	/**
	 * Reverses saveAdState, used when the refreshed request fails.
	 */
	private void restoreAdState() {
		interstitial = saveInterstitial;
		rewardedAd = saveRewardedAd;
		info = saveInfo;
	}

	/**
	 * Called once a refreshed ad has loaded. Detaches and cleans up the parked objects so their
	 * callbacks no longer reach this adapter.
	 */
	private void clearSavedState() {
		if (saveInterstitial != null) {
			saveInterstitial.setListener(null);
			saveInterstitial.cleanup();
			saveInterstitial = null;
		}
		if (saveRewardedAd != null) {
			saveRewardedAd.setListener(null);
			saveRewardedAd.cleanup();
			saveRewardedAd = null;
		}
		saveInfo = null;
	}

	/**
	 * Ignored while a refresh is running, and once attempts falls below 1. refreshOpt 1 reports
	 * the old price, throws the ready ad away and reports expiry before requesting. Options 2 and
	 * 3 report the price and park a ready ad so it can be restored, and any other value cancels
	 * the refresh. With no ready ad, options 1 to 3 just request.
	 */
	@Override
	public void refresh()
	{
		log("refresh");
		if (refreshInProgressRetainOld || refreshing) return;
		if (attempts < 1) {
			log("no refresh attempts exceeded");
			return;
		}
		refreshed = false;
		refreshing = true;
		if (refreshOpt == 1) {
			if (isAdReady()) {
				// report the price of a current ad just before releasing/discarding it
				swRefreshOldPrice = getRealPrice();
				if (info != null && info.chargePrice != null) {
					log("refresh discarding ad worth " + info.chargePrice + " from " + bidderName());
				}
				info = null;
				if (interstitial != null) {
					interstitial.setListener(null);
					interstitial.cleanup();
					interstitial = null;
				}
				if (rewardedAd != null) {
					rewardedAd.setListener(null);
					rewardedAd.cleanup();
					rewardedAd = null;
				}
				adExpired();
			}
			request();
		}
		else if (refreshOpt == 3 || refreshOpt == 2) {
			if (isAdReady()) {
				// report the price of a current ad before issuing a refresh
				swRefreshOldPrice = getRealPrice();
				refreshInProgressRetainOld = true;
				saveAdState();
			}
			request();
		}
		else {
			refreshing = false;
		}
	}

	/**
	 * Reports false during a retain-old refresh, so the parked ad is not shown and its prices read
	 * 0. Exceptions from the SDK read as not ready.
	 */
	@Override
	public boolean isAdReady()
	{
		if (refreshInProgressRetainOld) return false;
		if (rewarded) {
			if (rewardedAd == null) return false;
		    try {
				return rewardedAd.isAdReady();
			} catch (Throwable t) { return false; }
		}
		if (interstitial == null) return false;
	    try {
			return interstitial.isAdReady();
		} catch (Throwable t) { return false; }
	}

	private void mainDisplay() {
		if (rewarded) {
			rewardedAd.showAd();
		} else {
			interstitial.showAd();
		}
	}

	/**
	 * Shows the ready ad on the main thread, posting to it when called from elsewhere. Returns
	 * true once the show has started or been queued, not once the ad is visible.
	 */
	@Override
	public boolean display()
	{
		log("display()");
		if (!isAdReady()) return false;
		controller.setNoStartStop();
		controller.silenceForDSP(netName, null);
		if (refreshed) {
			log("display of refreshed ad");
			refreshed = false;
		}
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			mainDisplay();
		}
		else {
			log("switching to main thread for display");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainDisplay();
				}
			});
		}
		return true;
	}

	/**
	 * Hands bannerView to displayView so the next getBanner starts fresh; AllowClickTask enables
	 * clicks on it 1000 ms later.
	 */
	@Override
	public View getBannerView()
	{
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		controller.getHandler().postDelayed(AllowClickTask, 1000);
		return displayView;
	}

	private Runnable AllowClickTask = new Runnable() {
		@Override
		public void run() {
			try { controller.getHandler().removeCallbacks(AllowClickTask); } catch (Throwable ignored) { }
			try {
				if (displayView != null) displayView.allowClicks();
			}
			catch (Throwable t) { t.printStackTrace(); }
		}
	};

	/**
	 * Truncates toward zero; for example, 50 dp at density 2.625 is 131.25, which gives 131 px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Falls back to the base price when there is no info or price, or when the price will not
	 * parse.
	 */
	@Override public double getBannerPrice() {
		if (info == null) return super.getBannerPrice();
		if (info.chargePrice == null) return super.getBannerPrice();

		double vRet;
		try {
			vRet = Double.parseDouble(info.chargePrice);
		}
		catch (Throwable t) { vRet = super.getBannerPrice(); }
		return vRet;
	}

	/**
	 * Cancels a pending retry and drops the old precache view with its listener detached. When
	 * enabled, builds a fresh view from controller.activity and precaches it, through a Google
	 * query when that token is on. This is also PrecacheTask's body, so each retry rebuilds the
	 * view.
	 */
	@Override public void startBannerPrecache() {
		log("startBannerPrecache");
		try { controller.getHandler().removeCallbacks(PrecacheTask); } catch (Throwable ignored) { }
		precacheInfo = null;
		if (precacheView != null) {
			precacheView.setListener(null);
			precacheView = null;
		}

		if (!enabled) {
			precachingBanners = false;
			return;
		}
		precachingBanners = true;
		precacheView = prepareBannerView(controller.activity);
		if (sendGoogleToken) {
			sendSCARBannerRequest();
		}
		else
		{
			precacheView.precacheAd();
		}
	}

	@Override public void stopBannerPrecache() {
		log("stopBannerPrecache");
		precachingBanners = false;
		try { controller.getHandler().removeCallbacks(PrecacheTask); } catch (Throwable ignored) { }
		precacheInfo = null;
		if (precacheView != null) {
			precacheView.setListener(null);
			precacheView = null;
		}
	}

	@Override public boolean supportsBannerPrecache() {
		return true;
	}

	/**
	 * Returns 0.0 when nothing is cached or the price will not parse.
	 */
	@Override public double getPrecachePrice() {
		if (precacheInfo == null) return 0.0;
		if (precacheInfo.chargePrice == null) return 0.0;

		double vRet;
		try {
			vRet = Double.parseDouble(precacheInfo.chargePrice);
		}
		catch (Throwable t) { vRet = 0.0; }
		return vRet;
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	/**
	 * Banner targeting uses only the static priceFloor, with no slot number or storage fields.
	 * Tablets get 728x90 and other devices 320x50: the banner's width and height are in dp, and
	 * the layout gets the same sizes in pixels. FAN and Vungle tokens are added here and the
	 * Google token later by sendSCARBannerRequest; no Unity token is sent for banners.
	 */
	public MWXBanner prepareBannerView(Activity activity)
	{
		HashMap<String, String> xTargeting = new HashMap<String, String>();
		if (controller.subjectToGDPR) {
			xTargeting.put("gdpr", "1");
		}
		else {
			xTargeting.put("gdpr", "0");
		}
		if (controller.consentObtained) {
			xTargeting.put("consent", "1");
		}
		else {
			xTargeting.put("consent", "0");
		}
		xTargeting.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));
		String consentString = controller.getCCPAPrivacyString();
		if (consentString != null && consentString.length() == 4) {
			xTargeting.put("us_privacy", consentString);
		}
		if (priceFloor > 0.0) {
			xTargeting.put("mwbidprice", String.valueOf(priceFloor));
		}
		LinearLayout.LayoutParams lp;
		if (controller.isTablet()) {
			lp = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
		}
		else {
			lp = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
		}
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		if (sendFBToken > 0 && controller.FBToken != null) {
			xTargeting.put("fbtoken", controller.FBToken);
			xTargeting.put("fbappid", appID);
			if (appSignature != null) {
				xTargeting.put("fbbusinessid", appSignature);
			}
			xTargeting.put("fbplacement", zoneID);
		}
		MWXBanner bannerView = MWXBanner.getBanner(activity, netID, 0, xTargeting);
		if (controller.isTablet()) {
			bannerView.height = 90;
			bannerView.width = 728;
		}
		else {
			bannerView.height = 50;
			bannerView.width = 320;
		}
		if (sendVungleToken && VungleInitialized) {
			// The token uses the adapter's own activity, not the parameter.
			String vungleToken = com.vungle.ads.VungleAds.getBiddingToken(this.activity);
			if (vungleToken != null) {
				MWXBidderInfo bidInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
				bidInfo.add("sdkver", com.vungle.ads.VungleAds.getSdkVersion());
				bannerView.addBidderInfo(bidInfo);
			}
		}
		bannerView.activity = activity;
		bannerView.setLayoutParams(lp);
		bannerView.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
		bannerView.setListener(this);
		return bannerView;
	}

	/**
	 * In precache mode, the precached view becomes bannerView and its cached ad is loaded; with
	 * nothing cached, returns false. Otherwise builds and loads a new view. A call off the main
	 * thread logs a critical error but continues, and any exception returns false.
	 */
	@Override
	public boolean getBanner(Activity activity)
	{
		try {
			MWXSettings.mwid = MWESController.getMWID();
			log("getBanner");
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				controller.logCriticalError("getBanner should be called on main thread", null);
			}
			info = null;
			if (precachingBanners) {
				if (precacheView != null) {
					log("loading precache banner");
					bannerView = precacheView;
					precacheView.precacheLoad();
					precacheView = null;
				}
				else return false;
			}
			else {
				bannerView = prepareBannerView(activity);
				if (sendGoogleToken) {
					sendSCARBannerRequest();
				}
				else
				{
					bannerView.loadAd();
				}
			}
			return true;
		}
		catch (Throwable t) { log("Exception in getBanner");
			t.printStackTrace(); }
		return false;
	}

	/**
	 * Removes the shown banner from its parent, detaches and clears it, and records the dismiss
	 * time and display event. It also resets the click flag so that the next banner's first click
	 * is reported.
	 */
	@Override
	public void clearBanner()
	{
		try {
			log("clearBanner");
			if (displayView != null) {
				ViewGroup v = (ViewGroup)displayView.getParent();
				if (v != null) v.removeView(displayView);
				displayView.setListener(null);
				displayView.clearBanner();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
				clicked = false;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			bannerView = null;
		}
	}

	/**
	 * Keeps the response info only while precaching is still on and the price is positive;
	 * onBannerLoaded later moves it into info.
	 */
	@Override public void onPrecacheLoaded(MWXBanner adview)
	{
		try {
			MWAdTrackMoPub.trackResponse(adview.getAdResponse());
			precacheInfo = MWAdTrackMoPub.getResponse(netID);
			if (!precachingBanners) {
				precacheInfo = null;
				return;
			}
			double cprice = getPrecachePrice();
			if (cprice > 0.0) {
				log("onPrecacheLoaded price=" + cprice);
			} else {
				precacheInfo = null;
				log("onPrecacheLoaded no price");
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
	}

	/**
	 * Each failure counts toward bannerErrors. The retry delay grows by a second per failure up to
	 * 15 failures: the first retry waits 5000 ms, the second 6000 ms, and the cap is 19000 ms.
	 */
	@Override public void onPrecacheFailed(MWXBanner adview)
	{
		log("onPrecacheFailed");
		precacheInfo = null;

		if (++bannerErrors > attempts) {
			disableAdapter();
		}

		if (!enabled) return;
		if (!precachingBanners) return;

		if (precacheFails < 15) precacheFails++;
		long delay =  4000 + (precacheFails * 1000);
		// retry
		controller.getHandler().postDelayed(PrecacheTask, delay);
	}

	private Runnable PrecacheTask = new Runnable() {
		@Override
		public void run() {
			try {
				startBannerPrecache();
			}
			catch (Throwable t) { t.printStackTrace(); }
		}
	};

	/**
	 * In precache mode the info captured by onPrecacheLoaded becomes current; otherwise the
	 * response is tracked now. Tells the active tier, then starts precaching the next banner after
	 * 5000 ms.
	 */
	@Override public void onBannerLoaded(MWXBanner adview)
	{
		try {
			responseTime = System.currentTimeMillis() - requestStartTime;
			if (precachingBanners) {
				info = precacheInfo;
				precacheInfo = null;
			}
			else {
				MWAdTrackMoPub.trackResponse(adview.getAdResponse());
				info = MWAdTrackMoPub.getResponse(netID);
			}
			if (info != null && info.bidderName != null) {
				log("onBannerLoaded bidder=" + info.bidderName);
			}
			else {
				log("onBannerLoaded");
			}
			if (activeTier != null) {
				activeTier.bannerLoaded(this);
			}
			if (!enabled || !precachingBanners) return;
			controller.getHandler().postDelayed(PrecacheTask, 5000);
		}
		catch (Throwable t) { t.printStackTrace(); }
	}

	/**
	 * Drops any precache view, counts the error toward disabling, and tells the active tier. In
	 * precache mode, precaching starts again after 2000 ms.
	 */
	@Override
	public void onBannerFailed(MWXBanner adview)
	{
		try {
			log("onBannerFailed");
			responseTime = System.currentTimeMillis() - requestStartTime;
			precacheInfo = null;
			if (precacheView != null) {
				precacheView.setListener(null);
				precacheView = null;
			}

			if (++bannerErrors > attempts) {
				disableAdapter();
			}

			if (activeTier != null) {
				activeTier.bannerLoadFailed(this);
			}

			if (!enabled || !precachingBanners) return;
			// retry
			controller.getHandler().postDelayed(PrecacheTask, 2000);
		}
			catch (Throwable t) { log("onBannerFailed catch") ; t.printStackTrace(); }
	}

	/**
	 * Only the first click on a banner sends an event, until clearBanner resets the flag.
	 */
	@Override public void onBannerClicked(MWXBanner adview)
	{
		if (!clicked) {
			controller.addSWClickEvent("banner", this);
		}
		clicked = true;
		controller.setNoStartStop();
	}

	@Override public void onBannerExpanded(MWXBanner adview)
	{
		log("onBannerExpanded");
	}

	@Override public void onBannerCollapsed(MWXBanner adview)
	{
		log("onBannerCollapsed");
	}

	@Override
	public boolean doesNotifyOfReward() { return true; }

	@Override public void onInterstitialShow(MWXInterstitial ad) {

	}

	@Override public void onInterstitialShown(MWXInterstitial ad) {

	}

	@Override public void onRewardableShow(MWXRewardable ad) {

	}

	@Override public void onRewardableShown(MWXRewardable ad) {

	}

	/**
	 * Records the response and creative ID, then settles the refresh state before requestSuccess.
	 * A refresh sets swRefresh, refreshed and requestInProgress, and a retain-old refresh discards
	 * the parked ad now that a replacement exists.
	 */
	@Override public void onInterstitialLoaded(MWXInterstitial ad)
	{
		log("onInterstitialLoaded");

		try {
			adReceived = true;
			MWAdTrackMoPub.trackResponse(ad.getAdResponse());
			String cid = ad.getAdResponse().getCreativeId();
			if (cid != null && !cid.isEmpty()) {
				log("creativeId=" + cid);
				adID = cid;
			}
		}
		catch (Throwable t) { t.printStackTrace(); }

		info = MWAdTrackMoPub.getResponse(netID);

		if (refreshing) {
			swRefresh = true;
			refreshed = true;
			if (info != null && info.chargePrice != null) {
				if (info.bidderName != null) {
					log("refresh obtained new ad worth " + info.chargePrice + " from " + info.bidderName);
				}
				else {
					log("refresh obtained new ad worth " + info.chargePrice);
				}
			}
			else {
				log("refresh obtained new ad");
			}
			requestInProgress = true;
		}
		else {
			refreshed = false;
		}
		refreshing = false;
		if (refreshInProgressRetainOld) {
			clearSavedState();
			refreshInProgressRetainOld = false;
		}

		requestSuccess();
	}

	/**
	 * Has three outcomes. A failed retain-old refresh detaches the new ad, restores the parked
	 * one, uses up one refresh attempt, refreshes controller bidder prices and logs a NO_FILL
	 * request event, without calling requestError. A failure after an ad was received with no
	 * request in progress counts as the ad expiring. Anything else is a request error.
	 */
	@Override
	public void onInterstitialFailed(MWXInterstitial ad) {

		if (refreshing) {
			swRefresh = true;
			if (!refreshInProgressRetainOld) {
				log("refresh threw away ad with no replacement");
			}
			requestInProgress = true;
		}
		refreshed = false;
		refreshing = false;
		if (refreshInProgressRetainOld) {
			log("refresh no new ad, restore old ad");
			if (ad != null) {
				ad.setListener(null);
			}
			restoreAdState();
			refreshInProgressRetainOld = false;
			controller.refreshBidderPrices();
			attempts--;
			requestInProgress = false;
			responseTime = System.currentTimeMillis() - requestStartTime;
			requestMsg = "NO_FILL";
			if (rewarded) {
				controller.addSWRequestEvent(true, "rewarded", this);
			}
			else {
				controller.addSWRequestEvent(true, "interstitial", this);
			}
			return;
		}

		if (adReceived && !requestInProgress) {
			log("onInterstitialFailed not in progress");
			adReceived = false;
			interstitial = null;
			adExpired();
			return;
		}
		adReceived = false;
		requestError();
	}
	@Override public void onInterstitialClicked(MWXInterstitial ad) {
		reportClick();
	}

	@Override public void onInterstitialDismissed(MWXInterstitial ad) {
		adDismissed();
	}

	/**
	 * Mirrors onInterstitialLoaded; an exception while tracking is printed and requestSuccess
	 * still runs.
	 */
	@Override
	public void onRewardableLoaded(MWXRewardable rewardable) {

		try {
			adReceived = true;
			MWAdTrackMoPub.trackResponse(rewardable.getAdResponse());
			String cid = rewardable.getAdResponse().getCreativeId();
			if (cid != null && !cid.isEmpty()) {
				log("creativeId=" + cid);
				adID = cid;
			}
			info = MWAdTrackMoPub.getResponse(netID);
			if (refreshing) {
				swRefresh = true;
				refreshed = true;
				if (info != null && info.chargePrice != null) {
					log("refresh obtained new ad worth " + info.chargePrice);
				}
				else {
					log("refresh obtained new ad");
				}
				requestInProgress = true;
			}
			else {
				refreshed = false;
			}
			refreshing = false;
			if (refreshInProgressRetainOld) {
				clearSavedState();
				refreshInProgressRetainOld = false;
			}
		}
		catch (Throwable t) { t.printStackTrace(); }

		requestSuccess();
	}

	/**
	 * Mirrors onInterstitialFailed, but the new rewarded object is detached and dropped before the
	 * parked state is restored, and expiry clears both ad objects.
	 */
	@Override
	public void onRewardableFailed(MWXRewardable rewardable) {

		if (refreshing) {
			swRefresh = true;
			if (!refreshInProgressRetainOld) {
				log("refresh threw away ad with no replacement");
			}
			requestInProgress = true;
		}
		refreshed = false;
		refreshing = false;
		if (refreshInProgressRetainOld) {
			log("refresh no new ad, restore old ad");
			if (rewardedAd != null) {
				rewardedAd.setListener(null);
				rewardedAd = null;
			}
			restoreAdState();
			refreshInProgressRetainOld = false;
			controller.refreshBidderPrices();
			attempts--;
			requestInProgress = false;
			responseTime = System.currentTimeMillis() - requestStartTime;
			requestMsg = "NO_FILL";
			if (rewarded) {
				controller.addSWRequestEvent(true, "rewarded", this);
			}
			else {
				controller.addSWRequestEvent(true, "interstitial", this);
			}
			return;
		}

		if (adReceived && !requestInProgress) {
			log("onRewardableFailed not in progress");
			adReceived = false;
			rewardedAd = null;
			interstitial = null;
			adExpired();
			return;
		}
		adReceived = false;
		requestError();
	}

	@Override public void onRewardableClicked(MWXRewardable rewardable) {
		reportClick();
	}

	@Override public void onRewardableDismissed(MWXRewardable rewardable) {
		adDismissed();
	}

	/**
	 * Unity's init callback sets the shared ready flag, which lets waiting requests attach Unity
	 * tokens.
	 */
	@Override
	public void onInitializationComplete() {
		log("Unity ads init complete");
		UnityInitialized = true;
		sdkStartTime = UnitySdkStartTime;
		sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
		controller.addSWSDKInitEvent(initInstance, null, "Unity", UnityAds.getVersion());
	}

	/**
	 * Clearing sendUnityToken also stops request from waiting on Unity init.
	 */
	@Override
	public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
		log("Unity ads initialization failed: " + message);
		sendUnityToken = 0;
		sdkStartTime = UnitySdkStartTime;
		sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
		controller.addSWSDKInitEvent(initInstance, message, "Unity", UnityAds.getVersion());
	}

	@Override
	public String getSDKVersion() {
		return "7.0.2.28";
	}
}

/*
 * Connects the Unity Ads SDK to the MWAdNetAdapter base for interstitial, rewarded and banner ads.
 * adapterInit checks the device and config, and the first adapter to run records the app id for
 * the whole process. The SDK is initialized once per process, either from startNet or, under
 * bidding, from the first request or getBanner call. A full-screen ad is loaded by request,
 * confirmed by the load callbacks, and shown by display. The static displaying flag then keeps
 * every Unity instance not ready until the show ends or fails. For banners, getBanner builds a
 * BannerView, getBannerView hands it over as displayView, and clearBanner removes and destroys it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import org.json.JSONObject;

public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsLoadListener, IUnityAdsShowListener,
		BannerView.IListener, IUnityAdsInitializationListener {

	/**
	 * Shared by all Unity adapter instances: the first configured netID is kept, and a later
	 * source with a different netID is only logged as a config error.
	 */
	protected static String unityAppID;

	/**
	 * Set by the load callback; cleared when a new request starts, after display and on load
	 * failure, so a stale ad is never reported ready.
	 */
	private boolean adReady;
	private BannerView bannerView;
	private int bannerErrors;
	private BannerView displayView;
	/**
	 * Static so UnityAds.initialize runs at most once per process, however many sources use this
	 * adapter.
	 */
	private static boolean started;
	/**
	 * Static, so while any instance is showing an ad, isAdReady returns false on every instance.
	 */
	private static boolean displaying;

	@Override
	public void adapterInit(JSONObject object) {
		netName = "Unity";
		tdPlacementID = zoneID;
		// Below API 19 the adapter is marked unusable without logging a reason.
		if (Build.VERSION.SDK_INT < 19) {
			unusable = true;
			return;
		}
		if (!UnityAds.isSupported()) {
			unusable = true;
			log("Unity ads not supported on device");
			return;
		}
		if ((zoneID == null) || (zoneID.length() <= 0)) {
			controller.logConfigError("Source=" + sourceName + ", missing zoneid.");
			unusable = true;
			return;
		}
		checkUnity();
		if (unityAppID == null) {
			unityAppID = netID;
		}
		if (!unityAppID.equals(netID)) {
			controller.logConfigError("netid mismatch on source: " + sourceName);
		}
	}

	@Override
	public String getSDKVersion() {
		return UnityAds.getVersion();
	}

	@Override
	public void revokeConsent() {
		MetaData metaData = new MetaData(activity);
		// Revoking GDPR consent writes false only for users subject to GDPR; the CCPA check below
		// runs either way.
		if (controller.subjectToGDPR) {
			metaData.set("gdpr.consent", false);
			metaData.commit();
		}

		String consent = controller.getCCPAPrivacyString();
		// This is the four-character IAB US Privacy string. A third character "Y" is an opt-out;
		// any other value leaves the privacy metadata unchanged.
		if ((consent != null) && (consent.length() == 4)) {
			if (consent.charAt(2) == 'Y') {
				metaData.set("privacy.consent", false);
				metaData.commit();
			}
		}
	}

	@Override
	public boolean startNet() {
		// Under Unity bidding, initialization is deferred: request or getBanner start it later,
		// and only while MWMWX2Adapter.mwxUnityStarted is false.
		if (controller.unityBidding) {
			return true;
		}
		realStartNet();
		return true;
	}

	private void realStartNet() {
		if (!started) {
			started = true;
			sdkStartTime = System.currentTimeMillis();
			// sdkInitTime holds the start timestamp here; the init callbacks turn it into an
			// elapsed duration.
			sdkInitTime = sdkStartTime;
			if (controller.subjectToGDPR && controller.consentObtained) {
				MetaData metaData = new MetaData(activity);
				metaData.set("gdpr.consent", true);
				metaData.commit();
			} else {
				// Only reached when GDPR consent was not granted. Examples: "1YYN" writes
				// privacy.consent false, "1YNN" writes true, and "1NNN" writes nothing.
				String consent = controller.getCCPAPrivacyString();
				if ((consent != null) && (consent.length() == 4)) {
					MetaData metaData = new MetaData(activity);
					if (consent.charAt(2) == 'Y') {
						metaData.set("privacy.consent", false);
						metaData.commit();
					} else if (consent.equals("1YNN")) {
						metaData.set("privacy.consent", true);
						metaData.commit();
					}
				}
			}
			// The third argument turns test mode off; the result arrives in
			// onInitializationComplete or onInitializationFailed.
			UnityAds.initialize(activity, netID, false, this);
		}
	}

	@Override
	public void onInitializationComplete() {
		log("Unity ads init complete");
		sdkInitTime = System.currentTimeMillis() - sdkInitTime;
		// A null error string marks success; the failure callback passes the SDK message instead.
		controller.addSWSDKInitEvent(this, null, netName, getSDKVersion());
	}

	@Override
	public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
		log("Unity ads initialization failed: "+s);
		sdkInitTime = System.currentTimeMillis() - sdkInitTime;
		controller.addSWSDKInitEvent(this, s, netName, getSDKVersion());
	}

	@Override
	public boolean request() {
		adReady = false;
		if (!UnityAds.isInitialized()) {
			if (controller.unityBidding && !MWMWX2Adapter.mwxUnityStarted) {
				realStartNet();
			}
			// Returns false while the SDK is not initialized, even just after starting it, so the
			// caller must request again later.
			return false;
		}
		// The result arrives later, in onUnityAdsAdLoaded or onUnityAdsFailedToLoad.
		UnityAds.load(zoneID, this);
		return true;
	}

	@Override
	public boolean isAdReady() {
		if (displaying) {
			return false;
		}
		return adReady;
	}

	@Override
	public boolean display() {
		if (!isAdReady()) {
			return false;
		}
		displaying = true;
		if (!rewarded) {
			// Only non-rewarded ads call silenceForDSP before showing.
			controller.silenceForDSP(netName, null);
		}
		controller.setNoStartStop();
		UnityAds.show(activity, zoneID, this);
		// Each load allows one show; another request is needed before the next display.
		adReady = false;
		return true;
	}

	@Override
	public void onUnityAdsAdLoaded(String placementId) {
		adReady = true;
		requestSuccess();
	}

	@Override
	public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError reason, String message) {
		adReady = false;
		log("onUnityAdsFailedToLoad: "+message);
		if (reason == UnityAds.UnityAdsLoadError.NO_FILL) {
			requestMsg = "NO_FILL";
		}
		else {
			requestMsg = "ERROR";
			requestMsgError = reason+"";
		}
		requestError();
	}

	@Override
	public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
		displaying = false;
		adDismissed();
		if (rewarded) {
			controller.addSWDisplayErrorEvent("rewarded", this, message);
		}
		else {
			controller.addSWDisplayErrorEvent("interstitial", this, message);
		}
		// A show failure also disables the adapter after the dismissal and error event are
		// recorded.
		disableAdapter();
	}

	@Override
	public void onUnityAdsShowStart(String placementId) {
	}

	@Override
	public void onUnityAdsShowClick(String placementId) {
		reportClick();
	}

	@Override
	public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
		displaying = false;
		adDismissed();
		// Only a COMPLETED show grants the reward; a skipped ad is dismissed with no reward.
		if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
			adRewarded();
		}
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	private int dpToPx(int dp) {
		// Truncates; for example, at density 2.75, 50 dp gives 137 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}


	@Override
	public BannerView getBannerView() {
		displayTime = System.currentTimeMillis();
		// Ownership moves from bannerView to displayView, so a second call before another
		// getBanner returns null.
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	@Override
	public boolean getBanner(Activity activity) {
		if (!UnityAds.isInitialized()) {
			if (controller.unityBidding && !MWMWX2Adapter.mwxUnityStarted) {
				realStartNet();
			}
			return false;
		}

		LinearLayout.LayoutParams params;
		requestStartTime = System.currentTimeMillis();
		// The container is fixed at 728x90 dp on tablets and 320x50 dp otherwise, while the
		// BannerView asks the SDK for a dynamic size.
		if (controller.isTablet()) {
			params =  new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
		}
		else {
			params = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
		}
		params.gravity = Gravity.CENTER_HORIZONTAL;
		bannerView = new BannerView(activity, zoneID, UnityBannerSize.getDynamicSize(activity));
		bannerView.setLayoutParams(params);
		bannerView.setListener(this);
		bannerView.load();
		return true;
	}

	@Override
	public void clearBanner() {
		try {
			log("clearBanner");
			// Only the banner already handed out by getBannerView is removed, destroyed and
			// reported as a display event.
			if (displayView != null) {
				ViewGroup parent = (ViewGroup) displayView.getParent();
				if (parent != null) {
					parent.removeView(displayView);
				}
				displayView.setListener(null);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			bannerView = null;
		}
	}

	@Override
	public void onBannerLoaded(BannerView bannerView) {
		// Measured from requestStartTime, which getBanner sets just before the load.
		responseTime = System.currentTimeMillis() - requestStartTime;
		if (activeTier != null) {
			activeTier.bannerLoaded(this);
		}
	}

	@Override
	public void onBannerClick(BannerView bannerView) {
		if (!clicked) {
			// The click event is recorded only while clicked is false.
			controller.addSWClickEvent("banner", this);
		}
		clicked = true;
		controller.setNoStartStop();
	}

	@Override
	public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
		try {
			responseTime = System.currentTimeMillis() - requestStartTime;
			bannerErrors++;
			// bannerErrors only grows here; with attempts = 3, the fourth failure disables the
			// adapter, and the tier is still told about the failure.
			if (bannerErrors > attempts) {
				disableAdapter();
			}
			if (activeTier != null) {
				activeTier.bannerLoadFailed(this);
			}
		} catch (Throwable t) {
			log("onBannerFailed exception");
			t.printStackTrace();
		}
	}

	@Override
	public void onBannerLeftApplication(BannerView bannerView) {
	}

	@Override
	public void onBannerShown(BannerView bannerView) {
	}

	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}
}

/*
 * Connects the ad-network controller to the InneractiveAdManager SDK for interstitial, rewarded
 * and banner ads. startNet runs a one-time SDK initialization that applies privacy settings. On
 * success it sets the shared MWAdNetController.dtInitialized flag, which request and getBanner
 * check before building ad spots. Fullscreen requests run through realRequest on the UI thread and
 * store the loaded spot in interstitialAdSpot or rewardedAdSpot, which isAdReady and display then
 * read; banner loads store bannerAdSpot and hand the view over through getBannerView and
 * clearBanner. The adapter is itself the listener for SDK events, so impression, click, reward,
 * dismiss and error callbacks update its fields and report to controller.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import java.util.HashMap;

import org.json.JSONObject;

//-----------------------------------------------------------------------------------------------
public class MWDigitalTurbineAdapter extends
		MWAdNetAdapter implements InneractiveFullscreenAdEventsListenerWithImpressionData, VideoContentListener,
		InneractiveFullScreenAdRewardedListener, InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener {

	/**
	 * Static, so initialization is attempted at most once per process across all instances of this
	 * adapter.
	 */
	private static boolean isInitialized;

	private InneractiveAdSpot interstitialAdSpot;
	private InneractiveAdSpot rewardedAdSpot;
	/**
	 * needReward and rewardDismissed together make the reward report wait for dismissal, whichever
	 * of the two SDK callbacks arrives first; display resets both.
	 */
	private boolean needReward;
	private boolean rewardDismissed;

	/**
	 * Text form of impressionData built by addInfoToEvent; null after each reset until an
	 * impression has been reported.
	 */
	private String impressionDataString;
	private ImpressionData impressionData;
	/**
	 * Set only when zoneID is present; passed to controller and activeTier from the click and
	 * banner callbacks.
	 */
	private MWAdNetAdapter instance;

	// ----------------------------------------------------------------
	@Override
	public void adapterInit(JSONObject json) {
		netName = "DigitalTurbine";
		tdPlacementID = netID;
		bannerErrors = 0;

		// No ad request can be built without a zone id, so the adapter is marked unusable and
		// instance stays unset.
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}
		instance = this;

	}

	// ----------------------------------------------------------------
	@SuppressWarnings( "deprecation" )
	public void initializeDT() {
		try {
			if (!isInitialized) {
				log("initializeDigitalTurbine");
				// sdkInitTime holds the start time until the callback replaces it with elapsed
				// milliseconds, e.g. start 1000, callback at 1350 gives 350.
				sdkStartTime = System.currentTimeMillis();
				sdkInitTime = sdkStartTime;
				InneractiveAdManager.initialize(activity, netID, status -> {
					if ( status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY ) {
						log("DT initialization complete");
						InneractiveAdManager.useSecureConnections(true);

						// The consent string is forwarded only when consent was obtained and a TCF
						// string exists; consent itself is set whenever GDPR applies.
						if (controller.subjectToGDPR) {
							setGdprConsent(controller.consentObtained);
							if ((controller.consentObtained) && (controller.tcfString != null)) {
								setGdprConsentString(controller.tcfString);
							}
						}

						String ccpaString = controller.getCCPAPrivacyString();
						// Only a four-character CCPA string is forwarded; null or any other length
						// leaves the SDK setting untouched.
						if ((ccpaString != null) && (ccpaString.length() == 4)) {
							setUSPrivacyString(ccpaString);
						}

						sdkInitTime = System.currentTimeMillis() - sdkInitTime;
						controller.addSWSDKInitEvent(this, null, netName, getSDKVersion());
						// Only the success path sets this flag, so after a failed init request
						// keeps delaying and getBanner keeps returning false.
						MWAdNetController.dtInitialized = true;
					} else {
						sdkInitTime = System.currentTimeMillis() - sdkInitTime;
						String errorString = "Failed";
						// INVALID_APP_ID gets its own message; every other non-success status is
						// reported as "Failed".
						if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID) {
							errorString = "Invalid app id";
						}
						controller.addSWSDKInitEvent(this, errorString, netName, getSDKVersion());
						log("Failed to initialized Digital Turbine SDK");
					}
				});

				// Set once initialize has been called, whatever status the callback later reports,
				// so later startNet calls skip initialization.
				isInitialized = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	//----------------------------------------------
	@Override
	public String getSDKVersion() {
		return InneractiveAdManager.getVersion();
	}

	//----------------------------------------------------------------
	@Override
	public boolean supportsBanners() {
		return true;
	}

	//----------------------------------------------------------------
	@Override
	public boolean startNet() {
		// Returns true at once because initialization finishes asynchronously in the callback.
		initializeDT();
		return true;
	}

	//----------------------------------------------------------------
	private boolean realRequest() {
		try {
			// Clearing both spots first makes isAdReady report false until this request's success
			// callback stores a spot.
			interstitialAdSpot = null;
			rewardedAdSpot = null;
			resetImpressionDataVariables();

			controller.updateSounds();
			// Mute is only switched on here when sounds are off; display sets mute both ways for
			// interstitials.
			if (!controller.sounds) {
				InneractiveAdManager.setMuteVideo(true);
			}

			InneractiveAdRequest request = new InneractiveAdRequest(zoneID);

			// One fullscreen controller with a video content controller is built per request; this
			// adapter receives its reward and video events.
			InneractiveFullscreenUnitController fullscreenUnitController = new InneractiveFullscreenUnitController();
			InneractiveFullscreenVideoContentController videoContentController = new InneractiveFullscreenVideoContentController();
			fullscreenUnitController.addContentController(videoContentController);
			fullscreenUnitController.setRewardedListener(this);
			videoContentController.setEventsListener(this);

			// The rewarded flag decides which spot field is filled, matching the field isAdReady
			// and display read.
			if (rewarded) {
				rewardedAdSpot = InneractiveAdSpotManager.get().createSpot();
				rewardedAdSpot.addUnitController(fullscreenUnitController);
				// Anonymous request listeners route fullscreen results to requestSuccess and
				// requestError, leaving the adapter's own RequestListener methods for banners
				// only.
				rewardedAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
					@Override
					public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
						rewardedAdSpot = adSpot;
						requestSuccess();
					}

					@Override
					public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode) {
						log("onInneractiveFailedAdRequest REWARDED: " + errorCode.toString());
						// The failed spot is destroyed and cleared so isAdReady returns false.
						rewardedAdSpot.destroy();
						rewardedAdSpot = null;
						requestError();
					}
				});
				rewardedAdSpot.requestAd(request);
			} else {
				interstitialAdSpot = InneractiveAdSpotManager.get().createSpot();
				interstitialAdSpot.addUnitController(fullscreenUnitController);
				interstitialAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
					@Override
					public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
						interstitialAdSpot = adSpot;
						requestSuccess();
					}

					@Override
					public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode) {
						log("onInneractiveFailedAdRequest " + errorCode.toString());
						interstitialAdSpot.destroy();
						interstitialAdSpot = null;
						requestError();
					}
				});
				interstitialAdSpot.requestAd(request);
			}
		} catch (Throwable t) {
			// The caller reports it as a failed request and turns the adapter off.
			throw t;
		}
		return true;
	}

	// ---------------------------------------------------------------------------
	@Override
	public boolean request() {
		// On the main thread the request runs directly and its result is returned.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			if (!MWAdNetController.dtInitialized) {
				log("Request delayed, not yet initialized");
				// The request is retried after 1000 ms; true is returned so the caller treats it
				// as pending.
				controller.getHandler().postDelayed(DelayRequestTask, 1000);
				return true;
			} else {
				return realRequest();
			}
		}

		// Off the main thread the work is posted to the UI thread, so the outcome is unknown and
		// true is returned.
		activity.runOnUiThread(() -> {
			try {
				if (!MWAdNetController.dtInitialized) {
					log("Request delayed, not yet initialized");
					controller.getHandler().postDelayed(DelayRequestTask, 1000);
				} else {
					realRequest();
				}

			} catch (Throwable t) {
				// A throw from realRequest here is logged, reported as a failed request and
				// disables the adapter.
				controller.logCriticalError("* exception in request for " + netName, t);
				requestError();
				disableAdapter();
			}
		});
		return true;
	}

	//-----------------------------------------------
	@Override
	public boolean isAdReady() {
		// A null spot means no request was made, it failed, or the spot was destroyed after
		// dismissal or an error.
		if (rewarded) {
			if (rewardedAdSpot == null) {
				return false;
			}
			return rewardedAdSpot.isReady();
		} else {
			if (interstitialAdSpot == null) {
				return false;
			}
			return interstitialAdSpot.isReady();
		}
	}

	@Override
	public boolean display() {
		// Returns false without touching any state when no loaded spot is ready.
		if (!isAdReady())
			return false;

		try {
			// Reward flags start fresh for each showing; see onAdRewarded and onAdDismissed.
			rewardDismissed = false;
			needReward = false;
			controller.setNoStartStop();

			// Off the main thread showing is handed to displayOnUIThread and true is returned
			// before the ad is shown.
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				displayOnUIThread();
			} else {
				if (rewarded) {
					// The selected unit controller is the fullscreen controller added in
					// realRequest; its events listener is set so impression, dismiss and error
					// callbacks reach this adapter.
					InneractiveFullscreenUnitController rewardedCntrlr = (InneractiveFullscreenUnitController)rewardedAdSpot.getSelectedUnitController();
					rewardedCntrlr.setEventsListener(this);
					rewardedCntrlr.show(activity);
				} else {
					// Interstitials silence app audio first, then set video mute to match the
					// current sounds setting.
					controller.silenceForDSP(netName, null);
					InneractiveAdManager.setMuteVideo(!controller.sounds);

					InneractiveFullscreenUnitController interstitialCntrlr = (InneractiveFullscreenUnitController)interstitialAdSpot.getSelectedUnitController();
					interstitialCntrlr.setEventsListener(this);
					interstitialCntrlr.show(activity);
				}
			}
		} catch (Throwable t) {
			// An exception while showing is only printed, and display still returns true.
			t.printStackTrace();
		}

		return true;
	}

	// --------------------------------------------------------
	private void displayOnUIThread() {

		// Same showing steps as the main-thread branch of display, run on the UI thread.
		activity.runOnUiThread( () -> {
			try {
				if (rewarded) {
					InneractiveFullscreenUnitController rewardedCntrlr = (InneractiveFullscreenUnitController)rewardedAdSpot.getSelectedUnitController();
					rewardedCntrlr.setEventsListener(this);
					rewardedCntrlr.show(activity);
				} else {
					InneractiveAdManager.setMuteVideo(!controller.sounds);
					InneractiveFullscreenUnitController interstitialCntrlr = (InneractiveFullscreenUnitController)interstitialAdSpot.getSelectedUnitController();
					interstitialCntrlr.setEventsListener(this);
					interstitialCntrlr.show(activity);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
	}

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	/** AdListener to retrieve the returned impression data **/
	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------

	@Override
	public void addInfoToEvent(HashMap<String, Object> map) {
		// Nothing is added when no impression has been recorded since the last reset.
		if (impressionData == null) {
			return;
		}

		// The text is rebuilt on every call from the stored impression data.
		impressionDataString = "";

		if (impressionData.getDemandSource() != null) {
			map.put("bidder", impressionData.getDemandSource());
			impressionDataString = "bidder = " + impressionData.getDemandSource();
		}

		if (impressionData.getAdvertiserDomain() != null) {
			map.put("advertiser", impressionData.getAdvertiserDomain());
			impressionDataString += "\nadvertiser = " + impressionData.getAdvertiserDomain();
		}

		if (impressionData.getPricing() != null) {
			// The pricing value is multiplied by 1000 before storing, e.g. 0.5 becomes 500, as a
			// string.
			map.put("price", String.valueOf(impressionData.getPricing().getValue() * 1000));
			impressionDataString += "\nprice = " + impressionData.getPricing().getValue() * 1000;
		}
		// If the demand source is null but the advertiser is set, the text starts with a newline,
		// which this strips.
		impressionDataString = impressionDataString.replaceFirst("^\n", "");
	}

	//-------------------------------------------------------------------------------------------------------
	@Override
	public String getAdResponseInfo() {
		// Null until addInfoToEvent has run after an impression; each new request or banner load
		// resets it.
		return impressionDataString;
	}

	//-------------------------------------------------------------------------------------------------------
	private void resetImpressionDataVariables() {
		impressionData = null;
		impressionDataString = null;
	}

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	/** Banner Stuff **/
	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------

	private InneractiveAdViewUnitController bannerView;
	/**
	 * displayView is the banner currently bound to the app view; bannerView is the loaded one not
	 * yet shown.
	 */
	private InneractiveAdViewUnitController displayView;
	/**
	 * Counts banner load failures since adapterInit; it is never reset on success.
	 */
	private int bannerErrors;

	private InneractiveAdSpot bannerAdSpot;

	@Override
	public View getBannerView() {
		try {
			// A null bannerAdSpot throws here and is caught, so the method returns null.
			if (!bannerAdSpot.isReady()) {
				return null;
			}

			displayTime = System.currentTimeMillis();

			// The loaded controller moves to displayView so the next getBanner can build a new one
			// while clearBanner can still release the shown banner.
			displayView = bannerView;
			bannerView = null;
			displayView.bindView(activeTier.appBannerView);

			return displayView.c_3;
		} catch (Throwable t) {
			t.printStackTrace();
			log("Unable to get banner view");
		}
		return null;
	}

	//-----------------------------------------------------------
	@Override
	public boolean getBanner(Activity activity) {
		log("getBanner");
		try {
			// A call off the main thread is only logged; the load still proceeds.
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				controller.logCriticalError("getBanner should be called on main thread", null);
			}

			// Returns false until SDK initialization has succeeded.
			if (!MWAdNetController.dtInitialized) {
				log("Digital Turbine getBanner not yet initialized");
				return false;
			}

			resetImpressionDataVariables();
			// requestStartTime is the base for responseTime in both banner request callbacks.
			requestStartTime = System.currentTimeMillis();
			bannerAdSpot = InneractiveAdSpotManager.get().createSpot();
			bannerView = new InneractiveAdViewUnitController();
			bannerView.setEventsListener(this);
			bannerAdSpot.addUnitController(bannerView);

			InneractiveAdRequest request = new InneractiveAdRequest(zoneID);

			// This adapter is the request listener, so results arrive at
			// onInneractiveSuccessfulAdRequest and onInneractiveFailedAdRequest below.
			bannerAdSpot.setRequestListener(this);
			bannerAdSpot.requestAd(request);

		} catch (Throwable t) {
		}
		// Returns true once past the init check, even when setup threw.
		return true;
	}

	//-----------------------------------
	@Override
	public void clearBanner() {
		try {
			// Does nothing when no banner is shown.
			if (displayView != null) {
				displayView.unbindView(activeTier.appBannerView);
				displayView.setEventsListener(null);
				displayView.destroy();
				displayView = null;

				// dismissTime is set before the display event is reported; clicked is cleared so
				// the next banner's first click is counted.
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
				clicked = false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			displayView = null;
		}
	}

	//----------------------------------------
	private void displayError() {
		// The ad type string follows the rewarded flag; banners are reported as interstitial.
		if (rewarded) {
			controller.addSWDisplayErrorEvent("rewarded", this, "ERROR");
		} else {
			controller.addSWDisplayErrorEvent("interstitial", this, "ERROR");
		}
	}

	//----------------------------------------
	public static void setGdprConsent(boolean consent) {
		// These static helpers forward privacy settings to the SDK and are called from the init
		// callback.
		InneractiveAdManager.setGdprConsent(consent);
	}

	public static void setGdprConsentString(String consent) {
		InneractiveAdManager.setGdprConsentString(consent);
	}

	public static void setUSPrivacyString(String uss) {
		InneractiveAdManager.setUSPrivacyString(uss);
	}

	// --------------------------------------------------------
	private final Runnable DelayRequestTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Removing pending posts of this task collapses overlapping delayed requests into
				// this single run.
				controller.getHandler().removeCallbacks(DelayRequestTask);
				realRequest();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	// --------------------------------------------------------
	@Override
	public void onAdImpression(InneractiveAdSpot inneractiveAdSpot, ImpressionData impressionData) {
		// Stored for addInfoToEvent; the overload without impression data ignores the event.
		this.impressionData = impressionData;
	}

	//----------------------------------------
	@Override // InneractiveAdViewEventsListener
	public void onAdClicked(InneractiveAdSpot adSpot) {
		// Banner clicks are counted once per shown banner through clicked, which clearBanner
		// resets; fullscreen clicks all go to reportClick.
		if (banners) {
			if (!clicked) {
				controller.addSWClickEvent("banner", instance);
			}
			clicked = true;
		} else {
			reportClick();
		}

	}

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	/** FullScreenAdInterstitialListener Stuff **/
	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------



	@Override
	public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
		log("onAdEnteredErrorState");
		// All three spots are destroyed, so isAdReady returns false and getBannerView returns null
		// afterwards.
		displayError();
		if (interstitialAdSpot != null) {
			interstitialAdSpot.destroy();
			interstitialAdSpot = null;
		}
		if (rewardedAdSpot != null) {
			rewardedAdSpot.destroy();
			rewardedAdSpot = null;
		}
		if (bannerAdSpot != null) {
			bannerAdSpot.destroy();
			bannerAdSpot = null;
		}
	}

	@Override
	public void onAdDismissed(InneractiveAdSpot adSpot) {
		// If the reward arrived before dismissal, it is reported now that rewardDismissed is set.
		adDismissed();
		if (rewarded) {
			rewardDismissed = true;
			if (needReward) {
				adRewarded();
			}
		}
		// Every spot, including the banner spot, is destroyed after a dismissal.
		if (rewardedAdSpot != null) {
			rewardedAdSpot.destroy();
			rewardedAdSpot = null;
		}
		if (interstitialAdSpot != null) {
			interstitialAdSpot.destroy();
			interstitialAdSpot = null;
		}
		if (bannerAdSpot != null) {
			bannerAdSpot.destroy();
			bannerAdSpot = null;
		}

	}

	@Override
	public void onAdRewarded(InneractiveAdSpot adSpot) {
		// The reward is reported only after dismissal: if it comes first, needReward defers it to
		// onAdDismissed; if dismissal came first, it is reported here.
		if (rewardDismissed) {
			adRewarded();
		} else {
			needReward = true;
		}
	}

	@Override
	public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {
	}

	@Override
	public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {
	}

	@Override
	public boolean doesNotifyOfReward() {
		// True because the reward is reported from onAdRewarded.
		return true;
	}

	@Override
	public void onAdExpanded(InneractiveAdSpot adSpot) {
	}

	@Override
	public void onAdCollapsed(InneractiveAdSpot adSpot) {
	}

	@Override
	public void onCompleted() {
	}

	@Override
	public void onPlayerError() {
	}

	@Override
	public void onProgress(int totalDuration, int position) {
	}

	@Override
	public void onAdImpression(InneractiveAdSpot adSpot) {
	}

	@Override
	public void onAdResized(InneractiveAdSpot adSpot) {
	}

	@Override
	public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
		try {
			// Banner load success stores the returned spot, which getBannerView checks for
			// readiness.
			bannerAdSpot = adSpot;
			responseTime = System.currentTimeMillis() - requestStartTime;
			if (activeTier != null) {
				activeTier.bannerLoaded(instance);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode) {
		try {
			log("onInneractiveFailedAdRequest " + errorCode.toString());
			responseTime = System.currentTimeMillis() - requestStartTime;
			bannerErrors++;
			// With attempts at 2, the third failure disables the adapter; the tier is still told
			// of each failure.
			if (bannerErrors > attempts) {
				disableAdapter();
			}
			if (activeTier != null) {
				activeTier.bannerLoadFailed(instance);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

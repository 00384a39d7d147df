/*
 * Adapts the Google Mobile Ads SDK to the MWAdNetAdapter contract for interstitial, rewarded and
 * banner placements. startNet starts SDK initialization once per controller through the shared
 * admobStarted and admobInitialized flags. request moves to the main thread and, until
 * initialization completes, re-checks every second before realRequest loads a RewardedAd or
 * InterstitialAd and reports back through requestSuccess or requestError. display shows the loaded
 * ad with admobDelegate as its full-screen callback; together with the reward listener, this
 * grants the reward whichever callback arrives first. getBanner loads an AdView, getBannerView
 * hands it off and clearBanner destroys it, while paid events store USD micros in adPrice.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class MWAdMobAdapter extends MWAdNetAdapter {
	/**
	 * Created in startNet and attached at each show, so startNet must run before display.
	 */
	private admobDelegate displayCallback;
	private InterstitialAd ad;

	private AdView bannerView;
	private int bannerErrors;
	/**
	 * Raw micros from the last paid event, kept only for USD with a known precision; request and
	 * getBanner reset it to 0, which means no price.
	 */
	private long adPrice;
	private AdRequest adRequest;
	private RewardedAd rewardedAd;
	/**
	 * Set true only in a load callback and cleared by request, realRequest and display, so each
	 * loaded ad is shown at most once.
	 */
	private boolean adReady;
	private boolean adShowing;
	/**
	 * These two flags delay the reward until the ad is dismissed. If the reward callback comes
	 * first it sets needReward and dismissal grants the reward. If dismissal comes first it sets
	 * rewardDismissed and the reward callback grants it.
	 */
	private boolean rewardDismissed;
	private boolean needReward;
	private AdView displayView;
	/**
	 * Lets anonymous listeners pass this adapter to the controller, since inside them "this" is
	 * the listener.
	 */
	private MWAdNetAdapter instance;
	private String appID;

	/**
	 * Runs initializeAdmob when admobBackgroundInit is set; exceptions are printed rather than
	 * left to end the thread.
	 */
	private Runnable InitializeAdmobTask = new Runnable() {
		public void run() {
			try {
				initializeAdmob();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Removing pending copies of itself first keeps repeated request calls from stacking several
	 * one-second polling loops.
	 */
	private Runnable DelayRequestTask = new Runnable() {
		public void run() {
			try {
				controller.getHandler().removeCallbacks(DelayRequestTask);
			}
			catch (Throwable i) {
			}

			try {
				if (!controller.admobInitialized) {
					controller.getHandler().postDelayed(DelayRequestTask, 1000);
					return;
				}
				realRequest();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	public void adapterInit(JSONObject network) {
		netName = "AdMob";
		// The placement ID reported to the controller is the network ID itself.
		tdPlacementID = netID;
		instance = this;
		bannerErrors = 0;

		// Only warns: an ID of exactly 38 characters passes, and so does any ID that starts with
		// "/", whatever its length.
		if (netID.length() != 38 && netID.startsWith("/") == false) {
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		}

		try {
			// optional
			appID = network.getString("appid");
		}
		catch (Throwable e) {
			appID = null;
		}
	}

	public String getSDKVersion() {
		try {
			return MobileAds.getVersion().toString();
		}
		catch (Throwable t) {
			return "error";
		}
	}

	public double getRealPrice() {
		// Scales micros down by 1e3, so an adPrice of 2500 returns 2.5; zero stays zero.
		if (adPrice == 0) {
			return 0;
		} else {
			return ((double)adPrice) / 1e3;
		}
	}

	public void addInfoToEvent(HashMap<String, Object> event) {
		double realPrice = getRealPrice();

		// A zero price means no usable paid event, so the key is left out.
		if (realPrice != 0) {
			event.put("price", String.valueOf(realPrice));
		}
	}

	private void initializeAdmob() {
		log("initializeAdmob");
		// sdkInitTime holds the start timestamp here; the completion listener turns it into the
		// elapsed duration.
		sdkStartTime = System.currentTimeMillis();
		sdkInitTime = sdkStartTime;

		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					log("AdMob initialization complete");
					// This flag lets getBanner proceed and ends any DelayRequestTask polling on
					// its next check.
					controller.admobInitialized = true;
					sdkInitTime = System.currentTimeMillis() - sdkInitTime;
					controller.addSWSDKInitEvent(instance, null, netName, getSDKVersion());
				} 
			});
	}

	public boolean startNet() {
		displayCallback = new admobDelegate();

		// In hybrid setups the block flags are ignored. Otherwise a blocked interstitial still
		// starts when the adapter serves banners.
		if (!controller.admobHybrid) {
			if (rewarded) {
				if (controller.admobRwdBlocked) {
					return false;
				}
			}
			else {
				if (controller.admobIntBlocked && !banners) {
					return false;
				}
			}
		}

		// The flag is set before initialization begins, so a second adapter sharing this
		// controller does not start the SDK again.
		if (!controller.admobStarted) {
			controller.admobStarted = true;

			if (controller.admobBackgroundInit) {
			    Thread thread = new Thread(InitializeAdmobTask);
			    thread.setPriority(Thread.MAX_PRIORITY);
			    thread.start();
			}
			else {
				initializeAdmob();
			}
		}

		return true;
	}

	/**
	 * Full-screen callback shared by rewarded and interstitial shows; it turns SDK events into
	 * controller reports.
	 */
	private class admobDelegate extends FullScreenContentCallback {
		@Override
		public void onAdDismissedFullScreenContent() {
			adShowing = false;
			adDismissed();

			if (rewarded) {
				if (needReward) {  // i.e. already received onUserEarnedReward
					adRewarded();
				}
				else {
					rewardDismissed = true;
				}
			}
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			log("onAdFailedToShowFullScreenContent");
			displayError();
		}

		@Override
		public void onAdShowedFullScreenContent() {
		}

		@Override
		public void onAdClicked() {
			reportClick();
		}
	}

	/**
	 * Must run on the main thread. It always returns true; the outcome arrives later through the
	 * load callbacks.
	 */
	private boolean realRequest() {
		adReady = false;
		controller.updateSounds();

		// Only mutes here; the interstitial show path sets the mute state again from
		// controller.sounds.
		if (!controller.sounds) {
			MobileAds.setAppMuted(true);
		}

		// Three cases: without GDPR consent, "npa" is set to "1", plus the hybrid flag if hybrid
		// is on; hybrid alone adds only its flag; otherwise the request is plain.
		if (controller.subjectToGDPR && !controller.consentObtained) {
			Bundle bundle = new Bundle();
			bundle.putString("npa", "1");

			if (controller.admobHybrid) {
				bundle.putString("is_hybrid_setup", "true");
			}
			adRequest = new AdRequest.Builder().
                addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
		}
		else if (controller.admobHybrid) {
			Bundle bundle = new Bundle();
			bundle.putString("is_hybrid_setup", "true");
			adRequest = new AdRequest.Builder().
                addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
		}
		else {
			adRequest = new AdRequest.Builder().build();
		}

		if (rewarded) {
			// Clearing the old ad first keeps isAdReady false until this load succeeds.
			rewardedAd = null;
			RewardedAd.load(activity, netID, adRequest, new RewardedAdLoadCallback() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					log("onAdFailedToLoad " + loadAdError.getMessage());
					rewardedAd = null;
					requestError();
				}

				@Override
				public void onAdLoaded(RewardedAd rad) {
					rewardedAd = rad;

					rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
						public void onPaidEvent(AdValue adValue) {
							log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
							adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType()));

							adPrice = 0;

							// Any other currency or an unknown precision leaves adPrice at 0.
							if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN && adValue.getCurrencyCode() != null &&
								adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
								adPrice = adValue.getValueMicros();
							}
						}
					});

					// adReady is set before requestSuccess so the controller sees isAdReady as
					// true when notified.
					adReady = true;
					requestSuccess();
				}
			});
		}
		else {
			ad = null;

			InterstitialAd.load(activity, netID, adRequest, new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd) {
					ad = interstitialAd;

					ad.setOnPaidEventListener(new OnPaidEventListener() {
						public void onPaidEvent(AdValue adValue) {

							log(String.format("impression-level ad revenue %d microcents in currency %s of precision %s",
							adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType()));

							adPrice = 0;

							if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN && adValue.getCurrencyCode() != null &&
								adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
								adPrice = adValue.getValueMicros(); 
							}
						}
					});

					adReady = true;
					requestSuccess();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					log("onAdFailedToLoad " + loadAdError.getMessage());
					ad = null;
					requestError();
				}
			});
		}

		return true;
	}

	// Loads must run on the main thread; until the SDK is initialized the request is retried later
	public boolean request() {
		adReady = false;
		adPrice = 0;

		// This matches the check in startNet, but here a blocked interstitial is refused even when
		// the adapter serves banners.
		if (!controller.admobHybrid) {
			if (rewarded) {
				if (controller.admobRwdBlocked) {
					return false;
				}
			}
			else {
				if (controller.admobIntBlocked) {
					return false;
				}
			}
		}

		// On the main thread the load result is returned directly. Otherwise the work is posted
		// and true is returned at once; a failure there reports requestError and disables the
		// adapter.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			if (!controller.admobInitialized) {
				log("Request delayed, not yet initialized");
				controller.getHandler().postDelayed(DelayRequestTask, 1000);
				return true;
			}
			return realRequest();
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {

				try {
					if (!controller.admobInitialized) {
						log("Request delayed, not yet initialized");
						controller.getHandler().postDelayed(DelayRequestTask, 1000);
						return;
					}

					realRequest();
				}
				catch (Throwable t) {
					controller.logCriticalError("* exception in request for " + netName, t);
					requestError();
					disableAdapter();
				}
			}
		});

		return true;
	}

	/**
	 * Both the loaded ad object and the adReady flag are needed.
	 */
	public boolean isAdReady() {
		if (rewarded) {
			if (rewardedAd == null) {
				return false;
			}
		}
		else {
			if (ad == null) {
				return false;
			}
		}

		return adReady;
	}

	/**
	 * Posts the same show steps as the main-thread branch of display, except that it does not call
	 * silenceForDSP.
	 */
	private void displayOnUIThread() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					adShowing = true;

					if (rewarded) {
						rewardedAd.setFullScreenContentCallback(displayCallback);
	
						rewardedAd.show(activity, new OnUserEarnedRewardListener() {
							@Override
							public void onUserEarnedReward(RewardItem rewardItem) {
								if (rewardDismissed) { 
									adRewarded();
								}
								else {
									needReward = true;
								}
							}
						});
					}
					else {  // interstitial
						if (controller.sounds) {
							MobileAds.setAppMuted(false);
						}
						else {
							MobileAds.setAppMuted(true);
						}

						ad.setFullScreenContentCallback(displayCallback);
						ad.show(activity);
					}
				}
				catch (Throwable t) {
					controller.logCriticalError("Exception showing AdMob", t);
				}
			}
		});
	}

	public boolean display() {
		if (!isAdReady()) {
			return false;
		}

		// Clearing the flags before showing makes a second display call return false and resets
		// the reward handshake for this show.
		adReady = false;
		rewardDismissed = false;
		needReward = false;
		controller.setNoStartStop();

		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			adShowing = true;

			if (rewarded) {
				rewardedAd.setFullScreenContentCallback(displayCallback);

				rewardedAd.show(activity, new OnUserEarnedRewardListener() {
					@Override
					public void onUserEarnedReward(RewardItem rewardItem) {
						if (rewardDismissed) {
							adRewarded();
						}
						else {
							needReward = true;
						}
					}
				});
			}
			else {  // interstitial
				// Called only when an interstitial is shown directly on the main thread.
				controller.silenceForDSP(netName, null);

				if (controller.sounds) {
					MobileAds.setAppMuted(false);
				}
				else {
					MobileAds.setAppMuted(true);
				}

				ad.setFullScreenContentCallback(displayCallback);
				ad.show(activity);
			}
		}
		else {
			displayOnUIThread();
		}

		return true;
	}

	private void displayError() {
		if (rewarded) {
			controller.addSWDisplayErrorEvent("rewarded", this, "ERROR");
		}
		else {
			controller.addSWDisplayErrorEvent("interstitial", this, "ERROR");
		}
	}

	/**
	 * Moves ownership to displayView, so a second call returns null until getBanner loads another
	 * banner; clearBanner later destroys the view.
	 */
	public View getBannerView() {
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	/**
	 * Returns false without retrying when the SDK is not initialized. A true result means only
	 * that loading started; activeTier learns the outcome.
	 */
	public boolean getBanner(Activity activity) {
		try {
			log("getBanner");
			adPrice = 0;

			try {
				if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
					controller.logCriticalError("getBanner should be called on main thread", null);
				}
			}
			catch (Throwable t) {
			}

			if (!controller.admobInitialized) {
				log("getBanner not yet initialized");
				return false;
			}

			requestStartTime = System.currentTimeMillis();

			bannerView = new AdView(activity);
			// A tablet gets the leaderboard size and other devices the standard banner.
			if (MWAdNetController.tablet) {
				bannerView.setAdSize(AdSize.LEADERBOARD);
			}
			else {
				bannerView.setAdSize(AdSize.BANNER);
			}

			bannerView.setAdUnitId(netID);

			bannerView.setAdListener(new AdListener() {
				public void onAdLoaded() {

					try {
						responseTime = System.currentTimeMillis() - requestStartTime;

						if (activeTier != null) {
							activeTier.bannerLoaded(instance);
						}
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}

				public void onAdFailedToLoad(LoadAdError error) {

					try {
						log("onAdFailedToLoad " + error.getMessage());
						responseTime = System.currentTimeMillis() - requestStartTime;
						bannerErrors++;

						// Failures add up across every getBanner call, and only adapterInit resets
						// the count. With 3 attempts, the fourth failure disables the adapter.
						if (bannerErrors > attempts) {
							disableAdapter();
						}

						if (activeTier != null) {
							activeTier.bannerLoadFailed(instance);
						}
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}

				public void onAdClosed() {
				}

				public void onAdOpened() {
				}

				public void onAdClicked() {
					// Only the first click on a shown banner is reported; clearBanner clears the
					// flag.
					if (!clicked) {
						controller.addSWClickEvent("banner", instance);
					}

					clicked = true;
				}
			});

			bannerView.setOnPaidEventListener(new OnPaidEventListener() {
				public void onPaidEvent(AdValue adValue) {
					adPrice = 0;

					if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN && adValue.getCurrencyCode() != null &&
						adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
						adPrice = adValue.getValueMicros();
					}

					// An impression event is recorded for each paid event, even when no price is
					// kept.
					controller.addSWImpressionEvent("banner", instance);
				}
			});

			AdRequest request;

			if (controller.subjectToGDPR && !controller.consentObtained) {
				Bundle bundle = new Bundle();
				bundle.putString("npa", "1");

				if (controller.admobHybrid) {
					bundle.putString("is_hybrid_setup", "true");
				}

				request = new AdRequest.Builder().
	                addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
			}
			else if (controller.admobHybrid) {
				Bundle bundle = new Bundle();
				bundle.putString("is_hybrid_setup", "true");
				request = new AdRequest.Builder().
	                addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
			}
			else {
				request = new AdRequest.Builder().build();
			}

			bannerView.loadAd(request);
		}
		catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void clearBanner() {
		try {
			log("clearBanner");

			// Nothing to clear until getBannerView has handed out a banner.
			if (displayView == null) {
				return;
			}
			else {
				ViewGroup parent = (ViewGroup)displayView.getParent();

				if (parent != null) {
					parent.removeView(displayView);
				}
			}

			// The listener is detached before destroy so the old view no longer reaches this
			// adapter.
			displayView.setAdListener(null);
			displayView.destroy();
			displayView = null;

			dismissTime = System.currentTimeMillis();
			// dismissTime is set first so the display event has both display and dismiss times.
			controller.adDisplayEvent(this);
			clicked = false;
		}
		catch (Throwable e) {
			e.printStackTrace();
			bannerView = null;
		}
	}

	/**
	 * True because rewards are reported through adRewarded once the user has earned them and the
	 * ad is dismissed.
	 */
	public boolean doesNotifyOfReward() {
		return true;
	}

	public boolean supportsBanners() {
		return true;
	}
}

/*
 * Wraps the AppLovin SDK for interstitial, rewarded and banner ads, and the class acts as its own
 * listener for every SDK callback. startNet starts SDK initialization once for all instances
 * through static flags, applying GDPR and CCPA settings first. The init callback stores the shared
 * SDK and sets initialized, which request, isAdReady and getBanner require. Load callbacks split
 * on the banners flag between banner and interstitial state. The needReward/rewardDismissed pair
 * makes adRewarded run after the ad is hidden, whichever of the hidden and reward callbacks
 * arrives first.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

import org.json.JSONObject;

public class MWAppLovinAdapter extends MWAdNetAdapter implements AppLovinAdLoadListener, AppLovinAdDisplayListener,
AppLovinAdClickListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener {
	
	/**
	 * These fields are static, so every instance shares one initialization. initInstance is the
	 * adapter reported in the init event.
	 */
	private static boolean initStarted;
	private static boolean initialized;
	private static AppLovinSdk appLovinSdk;
	private AppLovinAd appLovinAd;
	private AppLovinInterstitialAdDialog appLovinAdDialog;
	private AppLovinIncentivizedInterstitial rewardedAd;
	private static MWAdNetAdapter initInstance;
	private AppLovinAd bannerAd;
    private AppLovinAdView displayView;
    private AppLovinAdView bannerView;
    private int bannerErrors;
    
	@Override
	public void adapterInit(JSONObject params) {
		netName = "AppLovin";
		// Without a zone id the adapter is marked unusable and adapterInit stops before setting
		// the placement id.
		if(zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}
		
		tdPlacementID = zoneID;
		bannerErrors = 0;
	}
	
	@Override
	public String getSDKVersion() {
		// Returns "error" if reading the SDK constant throws.
		try {
			return AppLovinSdk.VERSION;
		} catch (Throwable e) {}
		return "error";
	}
	
	@Override
	public void revokeConsent() {
		// Do-not-sell is always set, but consent is withdrawn only for users subject to GDPR.
		if(controller.subjectToGDPR) {
			AppLovinPrivacySettings.setHasUserConsent(false,activity);
		}
		AppLovinPrivacySettings.setDoNotSell(true,activity);
	}
	
	@Override
	public boolean startNet() {
		// When MAX is active, this adapter steps aside and reports false.
		if(controller.MAXActive)
			return false;
		
		if (initStarted)
			return true;
		
		initStarted = true;
		controller.AppLovinActive = true;
		
		// sdkInitTime first holds the start time, and the init callback replaces it with the
		// elapsed milliseconds.
		sdkStartTime = System.currentTimeMillis();
		sdkInitTime = sdkStartTime;
		initInstance = this;
		
		if(controller.subjectToGDPR) {
			if(controller.consentObtained) {
				AppLovinPrivacySettings.setHasUserConsent(true,activity);
			} else {
				AppLovinPrivacySettings.setHasUserConsent(false,activity);
			}
		}

		String ccpaPrivacyString = controller.getCCPAPrivacyString();

		// Only a four-character string is inspected. Any other value at index 2 leaves the
		// do-not-sell setting untouched.
		if(ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
			// CCPA string signalling an opt-out of sale
			if (ccpaPrivacyString.charAt(2) == 'Y') {
				AppLovinPrivacySettings.setDoNotSell(true, activity);
			}
		}
		
		AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
	        @Override
	        public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
	        {
	        	// The static appLovinSdk is used later by request, display and rewarded creation.
	        	appLovinSdk = AppLovinSdk.getInstance(activity);
	            AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging( false );

	            initialized = true;
	            sdkInitTime = System.currentTimeMillis() - sdkInitTime;
	            controller.addSWSDKInitEvent(initInstance, null, netName, getSDKVersion());
	            log( "AppLovin sdk initialized" );
	        }
	    });
		
		return true;
	}
	
	@Override
	public boolean request() {
		// Loading is asynchronous, and the outcome arrives through adReceived or
		// failedToReceiveAd. The rewarded object is created once and reused for each preload.
		if(!initialized)
			return false;
		
		if(rewarded) {
			if(rewardedAd == null)
				rewardedAd = AppLovinIncentivizedInterstitial.create(zoneID, appLovinSdk);
			rewardedAd.preload( this );
			
		} else {
			appLovinSdk.getAdService().loadNextAdForZoneId(zoneID, this);
			
		}
		
		return true;
	}

	@Override
	public boolean isAdReady() {
		if(!initialized) 
			return false;
		
		if(rewarded) {
			if(rewardedAd != null) {
				try {
					return rewardedAd.isAdReadyToDisplay();
				} catch (Throwable e) {}
			}
			return false;
		}
		
		// For interstitials, readiness just means adReceived stored an ad that adHidden has not
		// yet cleared.
		return (appLovinAd != null);
	}
	
	private boolean needReward;
	private boolean rewardDismissed;
	@Override
	public boolean display() {
		// The reward flags are reset on every display, so a late callback from an earlier ad
		// cannot carry over.
		needReward = false;
		rewardDismissed = false;
		
		if(!isAdReady())
			return false;
		
		controller.setNoStartStop();
		controller.silenceForDSP(netName, null);
		
		// Muting follows the controller's sound setting on each display.
		if(controller.sounds) 
			appLovinSdk.getSettings().setMuted(false);
		else
			appLovinSdk.getSettings().setMuted(true);
		
		if(rewarded) {
			rewardedAd.show(activity, this, this, this);	
		} else {
			// A new dialog is built for every interstitial display and dropped in adHidden.
			appLovinAdDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
	        appLovinAdDialog.setAdClickListener(this);
	        appLovinAdDialog.setAdDisplayListener(this);
	        appLovinAdDialog.setAdVideoPlaybackListener(this);
	        appLovinAdDialog.showAndRender(appLovinAd);
		}
		return true;
	}

	@Override
	public void adReceived(AppLovinAd ad) {
		// Banner results go to the active tier, while interstitial results go through
		// requestSuccess.
		if(banners) {
			responseTime = System.currentTimeMillis() - requestStartTime;
			bannerAd = ad;
			if(activeTier != null) 
				activeTier.bannerLoaded(this);
		} else {
			appLovinAd = ad;
			adID = String.valueOf(ad.getAdIdNumber());
			requestSuccess();
		}
	}

	@Override
	public void failedToReceiveAd(int code) {
		log("failedToReceiveAd:" + code);
		if(banners) {
			responseTime = System.currentTimeMillis() - requestStartTime;
			// bannerErrors is reset only in adapterInit. For example, with attempts 2 the third
			// failed banner disables the adapter.
			if(++bannerErrors > attempts)
				disableAdapter();
			if(activeTier != null)
				activeTier.bannerLoadFailed(this);
		} else {
			requestError();
		}
	}

	@Override
	public void adDisplayed(AppLovinAd ad) {
	}
	
	@Override
	public void adHidden(AppLovinAd ad) {
		appLovinAd = null;
		appLovinAdDialog = null;
		adDismissed();
		
		// If the reward was already verified it is paid now; otherwise rewardDismissed lets the
		// later verification pay it.
		if(rewarded) {
			if(needReward) {
				needReward = false;
				adRewarded();
			} else {
				rewardDismissed = true;
			}
		}
	}

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }
    
	@Override
	public void adClicked(AppLovinAd ad) {
		if(banners) {
			// A banner click is counted once until clicked is reset elsewhere.
			if(!clicked)
				controller.addSWClickEvent("banner", this);
			clicked = true;
		} else {
			reportClick();
		}
	}

	@Override
	public void userOverQuota(AppLovinAd ad, Map response) {
	}

	@Override
	public void userRewardRejected(AppLovinAd ad, Map response) {
	}

	public void userDeclinedToViewAd(AppLovinAd ad) {
	}
	
	@Override
	public void userRewardVerified(AppLovinAd ad, Map response) {
		if(rewarded){ 
			// After dismissal the reward is paid at once; before it, the reward waits for
			// adHidden.
			if(rewardDismissed) {
				rewardDismissed = false;
				adRewarded();
			} else {
				needReward = true;
			}
		}
	}

	@Override
	public void validationRequestFailed(AppLovinAd ad, int error) {
		log("validationRequestFailed");
		// A failed server validation is still treated as a reward, using the same ordering as
		// verification.
		if(rewarded) { 
			if(rewardDismissed) {
				adRewarded();
			} else {
				needReward = true;
			}
		}
	}
	
	@Override
	public void videoPlaybackBegan(AppLovinAd ad) {	}
	@Override
	public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) { }

	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public View getBannerView() {
		// Requires a prior successful getBanner, because it renders bannerAd into the loaded
		// bannerView and hands that view over to displayView.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		displayView.renderAd(bannerAd);
		return displayView;
	}

	@Override
	public boolean getBanner(Activity _activity) {
		try {
			log( "getBanner" );

			if(!initialized) 
				return false;

			bannerView = new AppLovinAdView( AppLovinAdSize.BANNER, zoneID, activity);
			bannerView.setAdLoadListener(this);
			bannerView.setAdClickListener(this);
			// Banner height is 90 dp on tablets and 50 dp otherwise, converted to pixels, and the
			// width fills the parent.
			int height = AppLovinSdkUtils.dpToPx(activity, controller.isTablet() ? 90 : 50);
			bannerView.setLayoutParams(new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT, height ));
			bannerView.loadNextAd();
			return true;
		} catch (Throwable e) {
			log( "Exception in getBanner" );
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public void clearBanner() {
		try {
			log( "clearBanner" );
			// Detaches the displayed banner, unhooks its listeners and records the display event
			// with its dismiss time.
			if(displayView != null) {
				ViewGroup parent = (ViewGroup)displayView.getParent();
				if(parent != null)
					parent.removeView(displayView);
				displayView.setAdLoadListener(null);
				displayView.setAdClickListener(null);
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent( this );
			}
		} catch (Throwable e) {
			e.printStackTrace();
			bannerView = null;
		}
	}

}

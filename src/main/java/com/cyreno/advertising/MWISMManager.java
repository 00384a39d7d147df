/*
 * Wraps the IronSource mediation SDK for one controller. The constructor applies privacy settings,
 * registers this object as the rewarded, interstitial and impression listener, and as the
 * offerwall listener when an offerwall tier is set; it then starts the SDK. Request and display
 * methods store the caller's adapter for each ad format, and SDK callbacks are forwarded only to
 * the adapter stored last for that format. Banner state is kept in bannerLoaded plus the banner
 * layout. Offerwall credits are polled by a Runnable posted on the controller's handler after init
 * and after the offerwall closes.
 */
package com.cyreno.advertising;

import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

@SuppressWarnings("deprecation")
public class MWISMManager implements RewardedVideoListener, InterstitialListener, ImpressionDataListener, InitializationListener, BannerListener, OfferwallListener
{
	String                    appID;
	MWAdNetController         controller;
	/**
	 * Each adapter field holds the adapter from the latest request or display call for its format;
	 * a callback arriving while the field is null is dropped.
	 */
	MWISMAdapter              interstitialAdapter;
	MWISMAdapter              rewardedAdapter;
	MWISMAdapter              offerwallAdapter;
	MWISMAdapter              bannerAdapter;
	/**
	 * True from the moment a banner load starts until destroyBanner or a load failure, so a second
	 * request cannot create another layout meanwhile.
	 */
	boolean                   bannerLoaded;
	IronSourceBannerLayout    banner;
	/**
	 * Last slot number sent to IronSource; it starts at 0, so the first setSegment with zero ads
	 * shown sends slot 1.
	 */
	int                       segmentSlot;
	
	protected MWISMManager(String appID, MWAdNetController controller)
	{
		this.appID      = appID;
		this.controller = controller;
		
		// GDPR users get only a consent flag; the CCPA do-not-sell metadata is sent only when GDPR
		// does not apply.
		if (controller.subjectToGDPR)
		{
			if (this.controller.consentObtained)
				IronSource.setConsent(true);
			else
				IronSource.setConsent(false);
		}
		else
		{
			String ccpa = this.controller.getCCPAPrivacyString();
			
			// Only a four-character string whose opt-out character (the third) is "Y" sends
			// "do_not_sell" as true; null, any other length or any other value sends false.
			if ((ccpa != null) && (ccpa.length() == 4) && ccpa.charAt(2) == 'Y')
				IronSource.setMetaData("do_not_sell", "true");
			else
				IronSource.setMetaData("do_not_sell", "false");
		}
		
		SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

		if (MWAdNetController.logging)
			IronSource.setAdaptersDebug(true);

		// All listeners, and the offerwall user id, are set here before IronSource.init, which
		// runs last.
		IronSource.setRewardedVideoListener(this);
		IronSource.setInterstitialListener(this);
		
		if (this.controller.offerwallTier != null)
		{
			// The id is fetched only if it has not been set yet, then used as the offerwall user
			// id.
			if (MWAdNetController.isaqID == null)
				MWAdNetController.getISAQID(this.controller.activity);
			
			IronSource.setUserId(MWAdNetController.isaqID);
			IronSource.setOfferwallListener(this);
		}

		IronSource.addImpressionDataListener(this);
		IronSource.init(this.controller.activity, this.appID, this);
	}

	public void onInitializationComplete()
	{
		Log.i("ISM", "onInitializationComplete");
		
		// The first offerwall credit poll runs 3000 ms after init completes.
		controller.getHandler().postDelayed(GetCreditsTask, 3000);
	}

	private void setSegment()
	{
		if (!controller.ismSegment)
			return;

		// Example: with 2 ads shown, slot is 3; if segmentSlot is already 3 nothing is sent, so a
		// segment goes out only when the count changes.
		int slot = controller.getAdsShown() + 1;

		if (segmentSlot != slot)
		{
			segmentSlot = slot;
			IronSourceSegment segment = new IronSourceSegment();
			segment.setCustom("slot", String.valueOf(segmentSlot));
			IronSource.setSegment(segment);
		}
	}

	protected void requestInterstitial(MWISMAdapter adapter)
	{
		interstitialAdapter = adapter;
		
		// An ad that is already loaded is reported at once without reloading; otherwise the
		// outcome arrives later via onInterstitialAdReady or onInterstitialAdLoadFailed.
		if (IronSource.isInterstitialReady())
		{
			interstitialAdapter.loadSuccess();
		}
		else
		{
			setSegment();
			IronSource.loadInterstitial();
		}
	}

	protected boolean displayInterstitial(MWISMAdapter adapter)
	{
		interstitialAdapter = adapter;
		
		// Returns false with no callback when nothing is ready, leaving the caller to handle it.
		if (!IronSource.isInterstitialReady()) return false;
		
		IronSource.showInterstitial();
		
		return true;
	}

	protected void requestRewarded(MWISMAdapter adapter)
	{
		rewardedAdapter = adapter;

		// When a load is needed, the result comes later through
		// onRewardedVideoAvailabilityChanged.
		if (IronSource.isRewardedVideoAvailable())
		{
			rewardedAdapter.loadSuccess();
		}
		else
		{
			setSegment();
			IronSource.loadRewardedVideo();
		}
	}
	
	protected boolean displayRewarded(MWISMAdapter adapter)
	{
		rewardedAdapter = adapter;
		
		if (!IronSource.isRewardedVideoAvailable()) return false;
		
		IronSource.showRewardedVideo();
		
		return true;
	}

	protected void requestBanner(MWISMAdapter adapter)
	{
		bannerAdapter = adapter;

		// A repeat request only swaps bannerAdapter, so the existing layout's later callbacks
		// reach the new adapter.
		if (bannerLoaded)
		{
			Log.i("ISM", "requestBanner banner already loaded");
			return;
		}

		setSegment();
		bannerLoaded = true;
		
		// Tablets get the SMART size; other devices get the standard BANNER size.
		if (controller.isTablet())
			banner = IronSource.createBanner(controller.activity, ISBannerSize.SMART);
		else
			banner = IronSource.createBanner(controller.activity, ISBannerSize.BANNER);

		banner.setBannerListener(this);
		IronSource.loadBanner(banner);
	}

	protected void destroyBanner()
	{
		// Calling this twice is harmless: the second call only logs.
		if (!bannerLoaded)
		{
			Log.i("ISM", "destroyBanner banner not loaded");
			return;
		}
		
		if (banner != null)
		{
			IronSource.destroyBanner(banner);
			banner = null;
		}
		
		bannerLoaded = false;
	}

	protected void requestOfferwall(MWISMAdapter adapter)
	{
		offerwallAdapter = adapter;
		
		// The offerwall has no load step here; current availability decides success or error right
		// away.
		if (IronSource.isOfferwallAvailable())
			offerwallAdapter.loadSuccess();
		else
			offerwallAdapter.loadError();
	}

	protected boolean displayOfferwall(MWISMAdapter adapter)
	{
		offerwallAdapter = adapter;
		
		if (!IronSource.isOfferwallAvailable()) return false;
		
		IronSource.showOfferwall();
		
		return true;
	}

	public void onInterstitialAdClicked()
	{
		if (interstitialAdapter != null)
			interstitialAdapter.didClick();
	}

	public void onInterstitialAdClosed()
	{
		if (interstitialAdapter != null)
			interstitialAdapter.didClose();
	}

	public void onInterstitialAdLoadFailed(IronSourceError error)
	{
		Log.e("ISM", "onInterstitialAdLoadFailed:" + error.toString());

		if (interstitialAdapter != null)
			interstitialAdapter.loadError();
	}

	public void onInterstitialAdOpened()
	{
	}

	public void onInterstitialAdReady()
	{
		if (interstitialAdapter != null)
			interstitialAdapter.loadSuccess();
	}

	public void onInterstitialAdShowFailed(IronSourceError error)
	{
		Log.e("ISM", "onInterstitialAdShowFailed:" + error.toString());

		if (interstitialAdapter != null)
		{
			// A show failure reports both displayFail and didClose, so the adapter treats the ad
			// as finished.
			interstitialAdapter.displayFail(error.toString());
			interstitialAdapter.didClose();
		}
	}

	public void onInterstitialAdShowSucceeded()
	{
	}

	public void onRewardedVideoAdClosed()
	{
		if (rewardedAdapter != null)
			rewardedAdapter.didClose();
	}

	public void onRewardedVideoAdEnded()
	{
	}

	public void onRewardedVideoAdOpened()
	{
	}
	
	public void onRewardedVideoAdRewarded(Placement placement)
	{
		if (rewardedAdapter != null)
			rewardedAdapter.didReward();
	}

	public void onRewardedVideoAdShowFailed(IronSourceError error)
	{
		Log.e("ISM", "onRewardedVideoAdShowFailed:" + error.toString());
		
		if (rewardedAdapter != null)
		{
			rewardedAdapter.displayFail(error.toString());
			rewardedAdapter.didClose();
		}
	}

	public void onRewardedVideoAdStarted()
	{
	}

	public void onRewardedVideoAvailabilityChanged(boolean available)
	{
		if (rewardedAdapter == null)
			return;

		// Availability can change more than once, so an adapter may receive several loadSuccess or
		// loadError calls.
		if (available)
			rewardedAdapter.loadSuccess();
		else
			rewardedAdapter.loadError();
	}
	
	public void onRewardedVideoAdClicked(Placement placement)
	{
		if (rewardedAdapter != null)
			rewardedAdapter.didClick();
	}

	public void onImpressionSuccess(ImpressionData impressionData)
	{
		// Routes by ad unit name, ignoring case; any other unit, or one whose adapter is null, is
		// ignored.
		if (impressionData.getAdUnit().equalsIgnoreCase("banner") && (bannerAdapter != null))
			bannerAdapter.impressionData(impressionData);

		else if (impressionData.getAdUnit().equalsIgnoreCase("interstitial") && (interstitialAdapter != null))
			interstitialAdapter.impressionData(impressionData);
		
		else if (impressionData.getAdUnit().equalsIgnoreCase("rewarded_video") && (rewardedAdapter != null))
			rewardedAdapter.impressionData(impressionData);
	}

	public void onBannerAdClicked()
	{
		if (bannerAdapter != null)
			bannerAdapter.didClick();
	}

	public void onBannerAdLoadFailed(IronSourceError error)
	{
		Log.e("ISM", "onBannerAdLoadFailed:" + error.toString());

		// Clearing the flag lets a later requestBanner create a fresh layout.
		bannerLoaded = false;

		if (bannerAdapter != null)
			bannerAdapter.bannerFailed();
	}

	public void onBannerAdLoaded()
	{
		// Hands the adapter the layout created in requestBanner.
		if (bannerAdapter != null)
			bannerAdapter.bannerLoaded(banner);
	}

	public void onBannerAdLeftApplication()
	{
	}
	
	public void onBannerAdScreenDismissed()
	{
		
	}

	public void onBannerAdScreenPresented()
	{
		
	}

	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag)
	{
		Log.i("ISM", "onOfferwallAdCredited");
		
		if (offerwallAdapter != null)
			offerwallAdapter.offerwallCredits(credits, totalCredits);

		return true;
	}
	
	/**
	 * Removes any pending copy of itself from the handler and then asks the SDK for credits;
	 * results arrive through onOfferwallAdCredited or onGetOfferwallCreditsFailed.
	 */
	private Runnable GetCreditsTask = new Runnable()
	{
		public void run()
		{
			// Any error from removeCallbacks is ignored, so the credit request still runs.
			try {controller.getHandler().removeCallbacks(GetCreditsTask); } catch (Throwable ex) {}
			
			IronSource.getOfferwallCredits();
		}
	};
	
	public void onGetOfferwallCreditsFailed(IronSourceError error)
	{
		Log.e("ISM", "onGetOfferwallCreditsFailed:" + error.getErrorMessage());
	}

	public void onOfferwallAvailable(boolean available)
	{
		
	}

	public void onOfferwallClosed()
	{
		if (offerwallAdapter != null)
		{
			offerwallAdapter.didClose();
			// Credits are polled again 1000 ms after the offerwall closes, but only when an
			// offerwall adapter is set.
			controller.getHandler().postDelayed(GetCreditsTask, 1000);
		}
	}

	public void onOfferwallOpened()
	{
		
	}

	public void onOfferwallShowFailed(IronSourceError error)
	{
		Log.e("ISM", "onOfferwallShowFailed:" + error.toString());
		
		if (offerwallAdapter != null)
		{
			offerwallAdapter.displayFail(error.toString());
			offerwallAdapter.didClose();
		}
	}
}

/*
 * Connects the IronSource SDK, in demand-only mode, to the MWAdNetAdapter contract for
 * interstitials, rewarded video, banners and the offerwall. startNet sets up the SDK once per
 * process, with GDPR consent or the CCPA do-not-sell flag. request and getBanner start loads, and
 * the listener methods report the results through requestSuccess, requestError or the tier's
 * banner callbacks. display then shows a loaded ad, and the close, failure and reward callbacks
 * report back through adDismissed, adRewarded and disableAdapter. Static flags are shared by every
 * instance, so only one non-banner load runs at a time, and pause and resume reach the SDK once
 * per change.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import org.json.JSONObject;

public class MWIronSourceAdapter extends MWAdNetAdapter
	implements
	ISDemandOnlyRewardedVideoListener,
	ISDemandOnlyInterstitialListener,
	OfferwallListener,
	ISDemandOnlyBannerListener
{
	/**
	 * Taken from the first adapterInit that has both ids; a later instance with a different appid
	 * is logged as a config error but still configured.
	 */
	protected static String isAppID;
	/**
	 * Set by request and cleared by each load callback; because it is shared by every instance, a
	 * second request while a load is pending returns false.
	 */
	private static boolean IronSourceInProgress;
	/**
	 * Once any instance has run startNet, later calls only reset adReady and the offerwall
	 * listener.
	 */
	private static boolean initialized;
	private static boolean paused;

	private String appID;
	private boolean adReady;
	/**
	 * Records a reward that arrived before the ad closed, so onRewardedVideoAdClosed can grant it
	 * after adDismissed.
	 */
	private boolean needReward;
	/**
	 * Banner load failures of this adapter, compared against attempts.
	 */
	private int bannerErrors;

	/**
	 * Non-null from getBanner until clearBanner or a load failure; meanwhile getBanner will not
	 * start another.
	 */
	ISDemandOnlyBannerLayout bannerView;

	public MWIronSourceAdapter()
	{

	}

	@Override
	public void adapterInit(JSONObject obj)
	{
		netName = "IronSource";
		tdPlacementID = zoneID;

		try
		{
			appID = obj.getString("appid");
		}
		catch (Throwable e)
		{

		}

		// Without appid or zoneid the adapter is marked unusable, and init stops before the shared
		// app id is set.
		if (appID == null)
		{
			unusable = true;
			controller.logConfigError("appid missing source=" + sourceName);
			return;
		}

		if (zoneID == null)
		{
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}

		checkUnity();

		if (isAppID == null)
		{
			isAppID = appID;
		}

		// A mismatch is only logged; configuration goes on.
		if (!isAppID.equals(appID))
		{
			controller.logConfigError("appid mismatch on source: " + sourceName);
		}
	}

	public void revokeConsent()
	{
		IronSource.setConsent(false);
	}

	public String getSDKVersion()
	{
		return IronSourceUtils.getSDKVersion();
	}

	@Override
	public boolean startNet()
	{
		adReady = false;

		if (offerwall)
		{
			IronSource.setOfferwallListener(this);
		}

		if (initialized)
		{
			return true;
		}

		// Everything from here runs only on the first startNet in the process.
		SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
		IronSource.setMediationType("CyreNo");

		if (controller.subjectToGDPR)
		{
			if (controller.consentObtained)
			{
				IronSource.setConsent(true);
			}
			else
			{
				IronSource.setConsent(false);
			}
		}
		else
		{
			String USPrivacyString = controller.getCCPAPrivacyString();
			// Do-not-sell is set for a four-character string whose opt-out character (the third) is
			// "Y"; a null, malformed or any other value sends "false".
			if (USPrivacyString != null && USPrivacyString.length() == 4)
			{
				if (USPrivacyString.charAt(2) == 'Y')
				{
					IronSource.setMetaData("do_not_sell", "true");
				}
				else
				{
					IronSource.setMetaData("do_not_sell", "false");
				}
			}
			else
			{
				IronSource.setMetaData("do_not_sell", "false");
			}
		}

		IronSource.setISDemandOnlyInterstitialListener(MWIronSourceAdapter.this);
		IronSource.setISDemandOnlyRewardedVideoListener(MWIronSourceAdapter.this);

		// The offerwall uses normal init with a user id; getISAQID is called when isaqID is still
		// null, before the id is passed on.
		if (controller.offerwallTier != null)
		{
			if (MWAdNetController.isaqID == null)
			{
				MWAdNetController.getISAQID(controller.activity);
			}

			IronSource.setUserId(MWAdNetController.isaqID);
			IronSource.init(activity, appID, IronSource.AD_UNIT.OFFERWALL);
		}

		// Interstitial, rewarded video and banner are loaded and shown by zoneID.
		IronSource.initISDemandOnly(activity, appID, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
		initialized = true;

		return true;
	}

	@Override
	public boolean isAdReady()
	{
		// Offerwall readiness is asked of the SDK on each call; the other formats rely on adReady,
		// which the load callbacks set.
		if (offerwall)
		{
			try
			{
				return IronSource.isOfferwallAvailable();
			}
			catch (Throwable e)
			{
				return false;
			}
		}
		return adReady;
	}

	@Override
	public boolean request()
	{
		if (IronSourceInProgress)
		{
			log("Another IronSource request in progress");
			return false;
		}

		IronSourceInProgress = true;
		adReady = false;

		// The offerwall needs no load, so it succeeds or fails at once and clears the in-progress
		// flag itself.
		if (offerwall)
		{
			IronSource.setOfferwallListener(this);

			if (IronSource.isOfferwallAvailable())
			{
				adReady = true;
				IronSourceInProgress = false;
				requestSuccess();
				return true;
			}
			else
			{
				IronSourceInProgress = false;
				return false;
			}
		}
		else if (rewarded)
		{
			// Rewarded and interstitial loads return true at once; the outcome arrives later
			// through the listener methods.
			IronSource.setISDemandOnlyRewardedVideoListener(MWIronSourceAdapter.this);
			IronSource.loadISDemandOnlyRewardedVideo(activity, zoneID);
			return true;
		}
		else
		{
			IronSource.setISDemandOnlyInterstitialListener(MWIronSourceAdapter.this);
			IronSource.loadISDemandOnlyInterstitial(activity, zoneID);
			return true;
		}
	}

	@Override
	public boolean display()
	{
		log("display");

		needReward = false;

		// When nothing is ready, display returns false and shows nothing.
		if (isAdReady())
		{
			controller.setNoStartStop();
			if (offerwall)
			{
				IronSource.setOfferwallListener(this);
				IronSource.showOfferwall();
				return true;
			}
			else if (rewarded)
			{
				// A capped placement shows nothing, so it returns false, as a capped interstitial
				// does.
				if (IronSource.isRewardedVideoPlacementCapped(netID))
				{
					return false;
				}

				IronSource.setISDemandOnlyRewardedVideoListener(MWIronSourceAdapter.this);
				IronSource.showISDemandOnlyRewardedVideo(zoneID);
				return true;
			}
			else
			{
				if (IronSource.isInterstitialPlacementCapped(netID))
				{
					return false;
				}

				IronSource.setISDemandOnlyInterstitialListener(MWIronSourceAdapter.this);
				IronSource.showISDemandOnlyInterstitial(zoneID);
				return true;
			}
		}
		else
		{
			return false;
		}

	}

	/**
	 * paused is static, so with several instances only the first onPause, and the first onResume
	 * after it, reach the SDK.
	 */
	public void onResume()
	{
		if (!paused)
		{

		}
		else
		{
			paused = false;
			try
			{
				IronSource.onResume(activity);
			}
			catch (Throwable e)
			{

			}
		}
	}

	public void onPause()
	{
		if (paused)
		{

		}
		else
		{
			paused = true;
			try
			{
				IronSource.onPause(activity);
			}
			catch (Throwable e)
			{

			}
		}
	}

	//ISDemandOnlyInterstitialListener
	@Override
	public void onInterstitialAdReady(String instanceId)
	{
		IronSourceInProgress = false;

		// adReady keeps one load from reporting success twice.
		if (!adReady)
		{
			adReady = true;
			requestSuccess();
		}
	}

	@Override
	public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError)
	{
		IronSourceInProgress = false;
		adReady = false;
		log("No ad, error: " + ironSourceError.getErrorMessage());

		// Any other code is reported as ERROR with the code as text, so code 520 gives
		// requestMsgError "520".
		int errorCode = ironSourceError.getErrorCode();
		// These codes are reported as no fill rather than as errors
		if (errorCode == 606 ||
			errorCode == 509 ||
			errorCode == 1158 ||
			errorCode == 1058 ||
			errorCode == 510
		)
		{
			requestMsg = "NO_FILL";
		}
		else
		{
			requestMsg = "ERROR";
			requestMsgError = "" + errorCode;
		}

		requestError();
	}

	@Override
	public void onInterstitialAdOpened(String instanceId)
	{
		log("onInterstitialAdOpened");
	}

	@Override
	public void onInterstitialAdClosed(String instanceId)
	{
		adReady = false;
		adDismissed();
	}

	@Override
	public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError)
	{
		// A failed show counts as a dismissal, logs a display error under the ad format, and
		// disables this adapter.
		log("Error while displaying ad: " + ironSourceError.getErrorMessage());
		adDismissed();
		adReady = false;

		if (rewarded)
		{
			controller.addSWDisplayErrorEvent("rewarded", this, ironSourceError.toString());
		}
		else
		{
			controller.addSWDisplayErrorEvent("interstitial", this, ironSourceError.toString());
		}

		disableAdapter();
	}

	@Override
	public void onInterstitialAdClicked(String instanceId)
	{
		reportClick();
	}

	//ISDemandOnlyRewardedVideoListener
	@Override
	public void onRewardedVideoAdLoadSuccess(String instanceId)
	{
		IronSourceInProgress = false;

		if (!adReady)
		{
			adReady = true;
			requestSuccess();
		}
	}

	@Override
	public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError)
	{
		// Every rewarded load failure is reported without setting requestMsg here.
		IronSourceInProgress = false;

		adReady = false;
		log("No ad, error: " + ironSourceError.getErrorMessage());
		requestError();
	}

	@Override
	public void onRewardedVideoAdOpened(String instanceId)
	{

	}

	@Override
	public void onRewardedVideoAdClosed(String instanceId)
	{
		// adDismissed runs before adRewarded, and the reward is granted here only if
		// onRewardedVideoAdRewarded came first.
		adReady = false;
		adDismissed();
		if (rewarded && needReward)
		{
			adRewarded();
		}
	}

	@Override
	public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError)
	{
		log("Error while displaying ad: " + ironSourceError.getErrorMessage());
		adDismissed();
		adReady = false;
		disableAdapter();
	}

	@Override
	public void onRewardedVideoAdClicked(String instanceId)
	{
		reportClick();
	}

	@Override
	public void onRewardedVideoAdRewarded(String instanceId)
	{
		// dismissed is inherited state: once the ad has closed the reward is granted at once,
		// otherwise needReward defers it to the close callback.
		if (dismissed)
		{
			adRewarded();
		}
		else
		{
			needReward = true;
		}
	}

	//OfferwallListener
	@Override
	public void onOfferwallAvailable(boolean available)
	{

	}

	@Override
	public void onOfferwallOpened()
	{

	}

	@Override
	public void onOfferwallShowFailed(IronSourceError ironSourceError)
	{
		// Reported as a dismissal, with no display error event.
		adDismissed();
		adReady = false;
	}

	@Override
	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag)
	{
		// Passes both the newly earned and the total credits to the controller.
		controller.offerwallCredits(credits, totalCredits);

		return true;
	}

	@Override
	public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError)
	{
		log("onGetOfferwallCreditsFailed: " + ironSourceError.getErrorMessage());
	}

	@Override
	public void onOfferwallClosed()
	{
		adDismissed();
		// Asks for the credit balance after closing; the answer comes back through the credit
		// callbacks.
		IronSource.getOfferwallCredits();
	}

	@Override
	public boolean supportsOfferwall()
	{
		return true;
	}

	@Override
	public boolean supportsBanners()
	{
		return true;
	}

	@Override
	public View getBannerView()
	{
		// Called when the banner is handed out, so displayTime marks when it was shown.
		displayTime = System.currentTimeMillis();
		return bannerView;
	}

	@Override
	public boolean getBanner(Activity act)
	{
		try
		{
			log("getBanner");

			if (bannerView != null)
			{
				return false;
			}

			// Tablets get the SMART size, and other devices the standard BANNER size.
			if (controller.isTablet())
			{
				bannerView = IronSource.createBannerForDemandOnly(activity, ISBannerSize.SMART);
			}
			else
			{
				bannerView = IronSource.createBannerForDemandOnly(activity, ISBannerSize.BANNER);
			}
			bannerView.setBannerDemandOnlyListener(MWIronSourceAdapter.this);
			IronSource.loadISDemandOnlyBanner(activity, bannerView, zoneID);
			return true;
		}
		catch (Throwable e)
		{
			log("Exception in getBanner");
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void clearBanner()
	{
		// Detaches the view from its parent, records dismissTime, resets clicked and destroys the
		// SDK banner; with no banner it does nothing.
		try
		{
			log("clearBanner");
			if (bannerView != null)
			{
				ViewGroup parentViewGroup = (ViewGroup) bannerView.getParent();
				if (parentViewGroup != null)
				{
					parentViewGroup.removeView(bannerView);
				}
				bannerView = null;
				dismissTime = System.currentTimeMillis();
				clicked = false;
				IronSource.destroyISDemandOnlyBanner(zoneID);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			bannerView = null;
		}
	}

	@Override
	public void onBannerAdLoaded(String instanceId)
	{
		// A banner cleared before its load finished, or loaded with no active tier, is neither
		// reported nor made visible.
		if (activeTier != null && bannerView != null)
		{
			activeTier.bannerLoaded(this);
			bannerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBannerAdShown(String instanceId)
	{

	}

	@Override
	public void onBannerAdLoadFailed(String instanceId, IronSourceError ironSourceError)
	{
		log("onBannerAdLoadFailed: " + ironSourceError.toString());
		bannerErrors++;
		// With attempts at 3, the fourth failure disables the adapter; the view is dropped either
		// way, so getBanner can try again.
		if (bannerErrors > attempts)
		{
			disableAdapter();
		}

		bannerView = null;
		if (activeTier != null)
		{
			activeTier.bannerLoadFailed(this);
		}
	}

	@Override
	public void onBannerAdClicked(String instanceId)
	{
		reportClick();
	}

	@Override
	public void onBannerAdLeftApplication(String instanceId)
	{

	}

}

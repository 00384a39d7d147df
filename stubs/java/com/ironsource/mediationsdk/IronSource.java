// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import standin.StandInAd;

/**
 * The SDK's entry point. Mediated ads (interstitial, rewarded video, banner) load for the app key,
 * demand-only ads for an instance id; a load fails with no fill (code 509) when that key or id
 * contains "nofill". Every answer comes on the main thread. Each completed offerwall earns
 * OFFERWALL_CREDITS credits.
 */
public final class IronSource
{
	/** An ad unit; its text is the unit's name in impression data and network data. */
	public enum AD_UNIT
	{
		REWARDED_VIDEO("rewarded_video"),
		INTERSTITIAL("interstitial"),
		OFFERWALL("offerwall"),
		BANNER("banner");

		private final String value;

		AD_UNIT(String value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}

	static final int NO_FILL = 509;
	static final int SHOW_FAILED = 520;
	static final int OFFERWALL_NOT_AVAILABLE = 1010;
	/** Credits earned by each offerwall the user completes. */
	static final int OFFERWALL_CREDITS = 10;

	/** The activity ads are shown on: the latest one given to init, a load or onResume. */
	private static volatile Context context;
	private static volatile String appKey;
	private static volatile String userId;

	private static volatile RewardedVideoListener rewardedVideoListener;
	private static volatile InterstitialListener interstitialListener;
	private static volatile OfferwallListener offerwallListener;
	private static final List<ImpressionDataListener> impressionDataListeners = new CopyOnWriteArrayList<>();
	private static volatile ISDemandOnlyInterstitialListener demandOnlyInterstitialListener;
	private static volatile ISDemandOnlyRewardedVideoListener demandOnlyRewardedVideoListener;

	private static volatile boolean interstitialReady;
	private static volatile boolean rewardedVideoAvailable;
	private static volatile boolean offerwallAvailable;
	/** Credits earned but not yet acknowledged by the offerwall listener, and all earned. */
	private static int pendingCredits;
	private static int totalCredits;

	private static final Set<String> demandOnlyInterstitials = ConcurrentHashMap.newKeySet();
	private static final Set<String> demandOnlyRewardedVideos = ConcurrentHashMap.newKeySet();
	private static final Map<String, DemandOnlyBanner> demandOnlyBanners = new ConcurrentHashMap<>();

	/** One load of a demand-only banner; a newer load or destroy replaces it. */
	private static final class DemandOnlyBanner
	{
		final ISDemandOnlyBannerLayout layout;

		DemandOnlyBanner(ISDemandOnlyBannerLayout layout)
		{
			this.layout = layout;
		}
	}

	private IronSource()
	{
	}

	// ---- init and settings

	/** Starts every ad unit; onInitializationComplete, then onOfferwallAvailable, follow. */
	public static void init(Context context, String appKey, InitializationListener listener)
	{
		IronSource.context = context;
		IronSource.appKey = appKey;
		post(() -> {
			if (listener != null)
				listener.onInitializationComplete();
			startOfferwall(appKey);
		});
	}

	/** Starts the given ad units; with OFFERWALL, onOfferwallAvailable follows. */
	public static void init(Context context, String appKey, AD_UNIT... adUnits)
	{
		IronSource.context = context;
		IronSource.appKey = appKey;
		if (adUnits != null && Arrays.asList(adUnits).contains(AD_UNIT.OFFERWALL))
			post(() -> startOfferwall(appKey));
	}

	/** Starts demand-only ads; nothing is told back. */
	public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits)
	{
		IronSource.context = context;
		IronSource.appKey = appKey;
	}

	/**
	 * This and the other empty setters ignore their input here, unlike the real SDK, which keeps
	 * consent, metadata, segment and network data and passes them to its ad networks.
	 */
	public static void setConsent(boolean consent)
	{
	}

	public static void setMetaData(String key, String value)
	{
	}

	public static void setUserId(String userId)
	{
		IronSource.userId = userId;
	}

	public static void setAdaptersDebug(boolean enabled)
	{
	}

	public static void setMediationType(String type)
	{
	}

	public static void setSegment(IronSourceSegment segment)
	{
	}

	public static void setNetworkData(String network, JSONObject data)
	{
	}

	public static void onResume(Activity activity)
	{
		context = activity;
	}

	public static void onPause(Activity activity)
	{
	}

	// ---- listeners

	public static void addImpressionDataListener(ImpressionDataListener listener)
	{
		impressionDataListeners.add(listener);
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		rewardedVideoListener = listener;
	}

	public static void setInterstitialListener(InterstitialListener listener)
	{
		interstitialListener = listener;
	}

	public static void setOfferwallListener(OfferwallListener listener)
	{
		offerwallListener = listener;
	}

	public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener)
	{
		demandOnlyInterstitialListener = listener;
	}

	public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener)
	{
		demandOnlyRewardedVideoListener = listener;
	}

	// ---- mediated interstitial

	public static boolean isInterstitialReady()
	{
		return interstitialReady;
	}

	/** onInterstitialAdReady, or onInterstitialAdLoadFailed with no fill. */
	public static void loadInterstitial()
	{
		final String key = appKey;
		post(() -> {
			InterstitialListener listener = interstitialListener;
			if (noFill(key))
			{
				interstitialReady = false;
				if (listener != null)
					listener.onInterstitialAdLoadFailed(noFillError());
				return;
			}
			interstitialReady = true;
			if (listener != null)
				listener.onInterstitialAdReady();
		});
	}

	/**
	 * Shows the loaded interstitial: onInterstitialAdOpened, the impression data,
	 * onInterstitialAdShowSucceeded, [onInterstitialAdClicked], onInterstitialAdClosed.
	 */
	public static void showInterstitial()
	{
		if (!interstitialReady)
		{
			post(() -> {
				InterstitialListener listener = interstitialListener;
				if (listener != null)
					listener.onInterstitialAdShowFailed(showError());
			});
			return;
		}
		interstitialReady = false;
		StandInAd.showFullScreen(context, "ironSource interstitial\napp key: " + appKey, new StandInAd.Events()
		{
			@Override
			public void onShown()
			{
				InterstitialListener listener = interstitialListener;
				if (listener != null)
					listener.onInterstitialAdOpened();
				impression(AD_UNIT.INTERSTITIAL);
				listener = interstitialListener;
				if (listener != null)
					listener.onInterstitialAdShowSucceeded();
			}

			@Override
			public void onClicked()
			{
				InterstitialListener listener = interstitialListener;
				if (listener != null)
					listener.onInterstitialAdClicked();
			}

			@Override
			public void onClosed(boolean completed)
			{
				InterstitialListener listener = interstitialListener;
				if (listener != null)
					listener.onInterstitialAdClosed();
			}
		});
	}

	// ---- mediated rewarded video

	public static boolean isRewardedVideoAvailable()
	{
		return rewardedVideoAvailable;
	}

	/** onRewardedVideoAvailabilityChanged: true, or false with no fill. */
	public static void loadRewardedVideo()
	{
		final String key = appKey;
		post(() -> {
			rewardedVideoAvailable = !noFill(key);
			RewardedVideoListener listener = rewardedVideoListener;
			if (listener != null)
				listener.onRewardedVideoAvailabilityChanged(rewardedVideoAvailable);
		});
	}

	/**
	 * Shows the loaded rewarded video: onRewardedVideoAdOpened, the impression data,
	 * onRewardedVideoAdStarted, [onRewardedVideoAdClicked], when it ran to its end
	 * onRewardedVideoAdEnded and onRewardedVideoAdRewarded, then onRewardedVideoAdClosed.
	 */
	public static void showRewardedVideo()
	{
		if (!rewardedVideoAvailable)
		{
			post(() -> {
				RewardedVideoListener listener = rewardedVideoListener;
				if (listener != null)
					listener.onRewardedVideoAdShowFailed(showError());
			});
			return;
		}
		rewardedVideoAvailable = false;
		final Placement placement = new Placement("DefaultRewardedVideo");
		StandInAd.showFullScreen(context, "ironSource rewarded video\napp key: " + appKey, new StandInAd.Events()
		{
			@Override
			public void onShown()
			{
				RewardedVideoListener listener = rewardedVideoListener;
				if (listener != null)
					listener.onRewardedVideoAdOpened();
				impression(AD_UNIT.REWARDED_VIDEO);
				listener = rewardedVideoListener;
				if (listener != null)
					listener.onRewardedVideoAdStarted();
			}

			@Override
			public void onClicked()
			{
				RewardedVideoListener listener = rewardedVideoListener;
				if (listener != null)
					listener.onRewardedVideoAdClicked(placement);
			}

			@Override
			public void onClosed(boolean completed)
			{
				RewardedVideoListener listener = rewardedVideoListener;
				if (listener == null)
					return;
				// Here the reward always comes just before onRewardedVideoAdClosed; the real SDK
				// may send it after the close, so listeners must not depend on this order.
				if (completed)
				{
					listener.onRewardedVideoAdEnded();
					listener.onRewardedVideoAdRewarded(placement);
				}
				listener.onRewardedVideoAdClosed();
			}
		});
	}

	// ---- mediated banner

	public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size)
	{
		return new IronSourceBannerLayout(activity, size);
	}

	/**
	 * Fills the banner: onBannerAdLoaded, then its impression data; or onBannerAdLoadFailed with no
	 * fill. A click on it is onBannerAdClicked.
	 */
	public static void loadBanner(IronSourceBannerLayout banner)
	{
		final int load = ++banner.generation;
		final String key = appKey;
		post(() -> {
			if (load != banner.generation)
				return;
			if (noFill(key))
			{
				if (banner.listener != null)
					banner.listener.onBannerAdLoadFailed(noFillError());
				return;
			}
			fill(banner, banner.size, "ironSource banner\napp key: " + key, () -> {
				if (banner.listener != null)
					banner.listener.onBannerAdClicked();
			});
			if (banner.listener != null)
				banner.listener.onBannerAdLoaded();
			post(() -> {
				if (load == banner.generation)
					impression(AD_UNIT.BANNER);
			});
		});
	}

	/** Ends the banner: its view is emptied and no callback follows. */
	public static void destroyBanner(IronSourceBannerLayout banner)
	{
		banner.generation++;
		banner.listener = null;
		banner.removeAllViews();
	}

	// ---- offerwall

	public static boolean isOfferwallAvailable()
	{
		return offerwallAvailable;
	}

	/**
	 * Shows the offerwall: onOfferwallOpened; when the user completes it, onOfferwallAdCredited with
	 * the credits it earned; then onOfferwallClosed.
	 */
	public static void showOfferwall()
	{
		if (!offerwallAvailable)
		{
			post(() -> {
				OfferwallListener listener = offerwallListener;
				if (listener != null)
					listener.onOfferwallShowFailed(new IronSourceError(OFFERWALL_NOT_AVAILABLE, "Offerwall is not available"));
			});
			return;
		}
		StandInAd.showFullScreen(context, "ironSource offerwall\nuser: " + userId
				+ "\ncompleting it earns " + OFFERWALL_CREDITS + " credits", new StandInAd.Events()
		{
			@Override
			public void onShown()
			{
				OfferwallListener listener = offerwallListener;
				if (listener != null)
					listener.onOfferwallOpened();
			}

			@Override
			public void onClicked()
			{
			}

			@Override
			public void onClosed(boolean completed)
			{
				if (completed)
				{
					synchronized (IronSource.class)
					{
						pendingCredits += OFFERWALL_CREDITS;
						totalCredits += OFFERWALL_CREDITS;
					}
					deliverCredits();
				}
				OfferwallListener listener = offerwallListener;
				if (listener != null)
					listener.onOfferwallClosed();
			}
		});
	}

	/**
	 * Tells credits not yet acknowledged through onOfferwallAdCredited (nothing when there are
	 * none), or onGetOfferwallCreditsFailed when the offerwall is not started.
	 */
	public static void getOfferwallCredits()
	{
		post(() -> {
			if (!offerwallAvailable)
			{
				OfferwallListener listener = offerwallListener;
				if (listener != null)
					listener.onGetOfferwallCreditsFailed(new IronSourceError(OFFERWALL_NOT_AVAILABLE, "Offerwall is not available"));
				return;
			}
			deliverCredits();
		});
	}

	// ---- demand-only interstitial

	/** onInterstitialAdReady(instanceId), or onInterstitialAdLoadFailed with no fill. */
	public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId)
	{
		context = activity;
		post(() -> {
			ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
			if (noFill(instanceId))
			{
				demandOnlyInterstitials.remove(instanceId);
				if (listener != null)
					listener.onInterstitialAdLoadFailed(instanceId, noFillError());
				return;
			}
			demandOnlyInterstitials.add(instanceId);
			if (listener != null)
				listener.onInterstitialAdReady(instanceId);
		});
	}

	/** Shows the instance's loaded ad: onInterstitialAdOpened, [onInterstitialAdClicked], onInterstitialAdClosed. */
	public static void showISDemandOnlyInterstitial(String instanceId)
	{
		if (!demandOnlyInterstitials.remove(instanceId))
		{
			post(() -> {
				ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
				if (listener != null)
					listener.onInterstitialAdShowFailed(instanceId, showError());
			});
			return;
		}
		StandInAd.showFullScreen(context, "ironSource interstitial (demand-only)\ninstance: " + instanceId,
				new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
						if (listener != null)
							listener.onInterstitialAdOpened(instanceId);
					}

					@Override
					public void onClicked()
					{
						ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
						if (listener != null)
							listener.onInterstitialAdClicked(instanceId);
					}

					@Override
					public void onClosed(boolean completed)
					{
						ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
						if (listener != null)
							listener.onInterstitialAdClosed(instanceId);
					}
				});
	}

	/** The stand-in caps no placement. */
	public static boolean isInterstitialPlacementCapped(String placementName)
	{
		return false;
	}

	// ---- demand-only rewarded video

	/** onRewardedVideoAdLoadSuccess(instanceId), or onRewardedVideoAdLoadFailed with no fill. */
	public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId)
	{
		context = activity;
		post(() -> {
			ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
			if (noFill(instanceId))
			{
				demandOnlyRewardedVideos.remove(instanceId);
				if (listener != null)
					listener.onRewardedVideoAdLoadFailed(instanceId, noFillError());
				return;
			}
			demandOnlyRewardedVideos.add(instanceId);
			if (listener != null)
				listener.onRewardedVideoAdLoadSuccess(instanceId);
		});
	}

	/**
	 * Shows the instance's loaded ad: onRewardedVideoAdOpened, [onRewardedVideoAdClicked], when it
	 * ran to its end onRewardedVideoAdRewarded, then onRewardedVideoAdClosed.
	 */
	public static void showISDemandOnlyRewardedVideo(String instanceId)
	{
		if (!demandOnlyRewardedVideos.remove(instanceId))
		{
			post(() -> {
				ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
				if (listener != null)
					listener.onRewardedVideoAdShowFailed(instanceId, showError());
			});
			return;
		}
		StandInAd.showFullScreen(context, "ironSource rewarded video (demand-only)\ninstance: " + instanceId,
				new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
						if (listener != null)
							listener.onRewardedVideoAdOpened(instanceId);
					}

					@Override
					public void onClicked()
					{
						ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
						if (listener != null)
							listener.onRewardedVideoAdClicked(instanceId);
					}

					@Override
					public void onClosed(boolean completed)
					{
						ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
						if (listener == null)
							return;
						// As with the mediated video, the reward comes before the close here; the
						// real SDK may send it after.
						if (completed)
							listener.onRewardedVideoAdRewarded(instanceId);
						listener.onRewardedVideoAdClosed(instanceId);
					}
				});
	}

	/** The stand-in caps no placement. */
	public static boolean isRewardedVideoPlacementCapped(String placementName)
	{
		return false;
	}

	// ---- demand-only banner

	public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size)
	{
		return new ISDemandOnlyBannerLayout(activity, size);
	}

	/**
	 * Fills the banner for the instance: onBannerAdLoaded(instanceId), then onBannerAdShown; or
	 * onBannerAdLoadFailed with no fill. A click on it is onBannerAdClicked.
	 */
	public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout banner, String instanceId)
	{
		context = activity;
		final DemandOnlyBanner load = new DemandOnlyBanner(banner);
		demandOnlyBanners.put(instanceId, load);
		post(() -> {
			if (demandOnlyBanners.get(instanceId) != load)
				return;
			ISDemandOnlyBannerListener listener = banner.getBannerDemandOnlyListener();
			if (noFill(instanceId))
			{
				demandOnlyBanners.remove(instanceId, load);
				if (listener != null)
					listener.onBannerAdLoadFailed(instanceId, noFillError());
				return;
			}
			fill(banner, banner.getSize(), "ironSource banner (demand-only)\ninstance: " + instanceId, () -> {
				ISDemandOnlyBannerListener current = banner.getBannerDemandOnlyListener();
				if (current != null && demandOnlyBanners.get(instanceId) == load)
					current.onBannerAdClicked(instanceId);
			});
			if (listener != null)
				listener.onBannerAdLoaded(instanceId);
			post(() -> {
				ISDemandOnlyBannerListener current = banner.getBannerDemandOnlyListener();
				if (current != null && demandOnlyBanners.get(instanceId) == load)
					current.onBannerAdShown(instanceId);
			});
		});
	}

	/** Ends the instance's banner: its view is emptied and no callback follows. */
	public static void destroyISDemandOnlyBanner(String instanceId)
	{
		DemandOnlyBanner banner = demandOnlyBanners.remove(instanceId);
		if (banner != null)
			banner.layout.removeAllViews();
	}

	// ---- helpers

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static boolean noFill(String id)
	{
		return id != null && id.contains("nofill");
	}

	private static IronSourceError noFillError()
	{
		return new IronSourceError(NO_FILL, "No fill");
	}

	private static IronSourceError showError()
	{
		return new IronSourceError(SHOW_FAILED, "No ad loaded to show");
	}

	/** The offerwall is available once started, unless the app key contains "nofill". */
	private static void startOfferwall(String key)
	{
		offerwallAvailable = !noFill(key);
		OfferwallListener listener = offerwallListener;
		if (listener != null)
			listener.onOfferwallAvailable(offerwallAvailable);
	}

	/** Tells the credits not yet acknowledged; those the listener acknowledges are not told again. */
	private static void deliverCredits()
	{
		OfferwallListener listener = offerwallListener;
		int credits;
		int total;
		synchronized (IronSource.class)
		{
			credits = pendingCredits;
			total = totalCredits;
		}
		if (listener == null || credits == 0)
			return;
		if (listener.onOfferwallAdCredited(credits, total, false))
		{
			synchronized (IronSource.class)
			{
				pendingCredits -= credits;
			}
		}
	}

	/**
	 * Tells the impression listeners about a shown mediated ad. The stand-in's ads have no price of
	 * their own and the requests carry none, so the revenue is 0.
	 */
	private static void impression(AD_UNIT adUnit)
	{
		ImpressionData data = new ImpressionData(UUID.randomUUID().toString(), adUnit.toString(), "ironSource",
				"ironSource stand-in", "0", null, null, 0.0, "RATE");
		for (ImpressionDataListener listener : impressionDataListeners)
			listener.onImpressionSuccess(data);
	}

	/** Puts the stand-in banner into the layout: 728x90 dp for SMART on a tablet, else 320x50 dp. */
	private static void fill(FrameLayout layout, ISBannerSize size, String text, Runnable onClick)
	{
		Context context = layout.getContext();
		boolean large = size == ISBannerSize.SMART
				&& context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		float density = context.getResources().getDisplayMetrics().density;
		layout.removeAllViews();
		layout.addView(StandInAd.banner(context, text, onClick), new FrameLayout.LayoutParams(
				(int) ((large ? 728 : 320) * density), (int) ((large ? 90 : 50) * density), Gravity.CENTER));
	}
}

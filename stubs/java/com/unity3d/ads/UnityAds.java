// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): no real network; every ad comes
// from the local stand-in.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import standin.StandInAd;

/** Starts the SDK, loads full-screen ads by placement and shows them; all answers on the main thread. */
public final class UnityAds
{
	/** Why initialisation failed. */
	public enum UnityAdsInitializationError
	{
	}

	/** Why a load failed. */
	public enum UnityAdsLoadError
	{
		NO_FILL,
		INVALID_ARGUMENT
	}

	/** Why a show failed. */
	public enum UnityAdsShowError
	{
		NOT_READY
	}

	/** How a shown ad ended: run to its end, or skipped. */
	public enum UnityAdsShowCompletionState
	{
		COMPLETED,
		SKIPPED
	}

	private static volatile boolean initialized;
	/** Loaded placements, each with the object id of its load (null without one). */
	private static final Map<String, String> loaded = new HashMap<>();

	private UnityAds()
	{
	}

	public static boolean isSupported()
	{
		return true;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static String getVersion()
	{
		// A fixed string in this stub; the real SDK reports its own version.
		return "4.12.0";
	}

	/** The token that goes into a bid request; a random UUID. */
	public static String getToken()
	{
		return UUID.randomUUID().toString();
	}

	public static void initialize(Context context, String gameId, boolean testMode,
			IUnityAdsInitializationListener listener)
	{
		// Always succeeds here and ignores gameId and testMode; the real SDK can call
		// onInitializationFailed.
		post(() -> {
			initialized = true;
			if (listener != null)
				listener.onInitializationComplete();
		});
	}

	public static void load(String placementId, IUnityAdsLoadListener listener)
	{
		load(placementId, new UnityAdsLoadOptions(), listener);
	}

	/** Loads by placement, or with options.adMarkup the ad that won the bid whose payload it is. */
	public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener)
	{
		final String adMarkup = options == null ? null : options.adMarkup;
		final String objectId = options == null ? null : options.objectId;
		post(() -> {
			// Placements containing "nofill" fail only in this stub; the real SDK asks its ad
			// servers.
			if (placementId != null && placementId.contains("nofill"))
			{
				if (listener != null)
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
				return;
			}
			if (adMarkup != null && adMarkup.isEmpty())
			{
				if (listener != null)
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT,
							"Empty ad markup");
				return;
			}
			synchronized (loaded)
			{
				loaded.put(placementId, objectId);
			}
			if (listener != null)
				listener.onUnityAdsAdLoaded(placementId);
		});
	}

	public static void show(Activity activity, String placementId, IUnityAdsShowListener listener)
	{
		show(activity, placementId, new UnityAdsShowOptions(), listener);
	}

	/**
	 * Shows the ad loaded for the placement (with options.objectId, the one loaded with that id):
	 * onUnityAdsShowStart, [onUnityAdsShowClick], then onUnityAdsShowComplete with COMPLETED or
	 * SKIPPED. Each load shows once; without one onUnityAdsShowFailure is told.
	 */
	public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
			IUnityAdsShowListener listener)
	{
		final String objectId = options == null ? null : options.objectId;
		boolean ready;
		synchronized (loaded)
		{
			ready = loaded.containsKey(placementId)
					&& (objectId == null || Objects.equals(objectId, loaded.get(placementId)));
			if (ready)
				loaded.remove(placementId);
		}
		if (!ready)
		{
			post(() -> {
				if (listener != null)
					listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
							"Placement " + placementId + " is not ready");
			});
			return;
		}
		StandInAd.showFullScreen(activity, "Unity Ads full-screen ad\nplacement: " + placementId,
				new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						if (listener != null)
							listener.onUnityAdsShowStart(placementId);
					}

					@Override
					public void onClicked()
					{
						if (listener != null)
							listener.onUnityAdsShowClick(placementId);
					}

					@Override
					public void onClosed(boolean completed)
					{
						if (listener != null)
							listener.onUnityAdsShowComplete(placementId, completed
									? UnityAdsShowCompletionState.COMPLETED : UnityAdsShowCompletionState.SKIPPED);
					}
				});
	}

	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}

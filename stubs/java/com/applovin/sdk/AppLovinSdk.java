// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), its entry point AppLovinSdk: no real
// network; initialisation always succeeds and every ad comes from the local stand-in.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The SDK: started by initializeSdk, one instance shared through getInstance. */
public final class AppLovinSdk
{
	/** Told on the main thread that the SDK has started. */
	public interface SdkInitializationListener
	{
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	public static final String VERSION = "13.0.1";

	/** The code failedToReceiveAd gives when there is no ad to be had. */
	private static final int NO_FILL = 204;

	private static AppLovinSdk instance;
	private static long nextAdId = 1;

	private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
	private String mediationProvider;

	/**
	 * Loads an ad for a zone. The answer comes on the main thread: adReceived, or
	 * failedToReceiveAd with the no-fill code 204 when the zone id contains "nofill".
	 */
	private final AppLovinAdService adService = new AppLovinAdService()
	{
		@Override
		public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener)
		{
			new Handler(Looper.getMainLooper()).post(() -> {
				if (zoneId.contains("nofill"))
				{
					listener.failedToReceiveAd(NO_FILL);
					return;
				}
				listener.adReceived(new LoadedAd(nextAdId++, zoneId));
			});
		}
	};

	private AppLovinSdk()
	{
	}

	public static synchronized AppLovinSdk getInstance(Context context)
	{
		if (instance == null)
			instance = new AppLovinSdk();
		return instance;
	}

	/** Starts the SDK; the listener is told on the main thread. */
	public static void initializeSdk(Context context, SdkInitializationListener listener)
	{
		getInstance(context);
		new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()
		{
		}));
	}

	public AppLovinSdkSettings getSettings()
	{
		return settings;
	}

	public AppLovinAdService getAdService()
	{
		return adService;
	}

	/** Names the mediation that drives the SDK, e.g. "max"; only kept. */
	public void setMediationProvider(String provider)
	{
		mediationProvider = provider;
	}

	/** An ad loaded for a zone; toString names the zone and the ad. */
	private static final class LoadedAd implements AppLovinAd
	{
		private final long id;
		private final String zoneId;

		LoadedAd(long id, String zoneId)
		{
			this.id = id;
			this.zoneId = zoneId;
		}

		@Override
		public long getAdIdNumber()
		{
			return id;
		}

		@Override
		public String toString()
		{
			return "zone: " + zoneId + ", ad: " + id;
		}
	}
}

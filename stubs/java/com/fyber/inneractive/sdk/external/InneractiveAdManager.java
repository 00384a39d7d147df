// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Starts the SDK and keeps its global settings. */
public final class InneractiveAdManager
{
	static volatile Context context;
	static volatile String appId;
	static volatile boolean secureConnections;
	static volatile boolean muteVideo;
	static volatile Boolean gdprConsent;
	static volatile String gdprConsentString;
	static volatile String usPrivacyString;

	private InneractiveAdManager()
	{
	}

	/** The answer comes on the main thread; the stand-in always starts. */
	public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener)
	{
		InneractiveAdManager.context = context;
		InneractiveAdManager.appId = appId;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
		});
	}

	public static String getVersion()
	{
		return "8.3.4";
	}

	public static void useSecureConnections(boolean secure)
	{
		secureConnections = secure;
	}

	public static void setMuteVideo(boolean mute)
	{
		muteVideo = mute;
	}

	public static void setGdprConsent(boolean consent)
	{
		gdprConsent = consent;
	}

	public static void setGdprConsentString(String consentString)
	{
		gdprConsentString = consentString;
	}

	public static void setUSPrivacyString(String privacyString)
	{
		usPrivacyString = privacyString;
	}
}

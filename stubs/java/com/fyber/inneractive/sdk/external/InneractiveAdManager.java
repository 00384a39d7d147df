// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Starts the SDK and keeps whether video is muted. */
public final class InneractiveAdManager
{
	static volatile boolean muteVideo;

	private InneractiveAdManager()
	{
	}

	/** The answer comes on the main thread; the stand-in always starts. */
	public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
		});
	}

	public static String getVersion()
	{
		return "8.3.4";
	}

	/**
	 * These setters ignore their argument here, unlike the real SDK.
	 */
	public static void useSecureConnections(boolean secure)
	{
	}

	public static void setMuteVideo(boolean mute)
	{
		muteVideo = mute;
	}

	public static void setGdprConsent(boolean consent)
	{
	}

	public static void setGdprConsentString(String consentString)
	{
	}

	public static void setUSPrivacyString(String privacyString)
	{
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads): SDK start-up, version and app-wide mute.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	private static volatile boolean appMuted;

	private MobileAds()
	{
	}

	public static VersionInfo getVersion()
	{
		return new VersionInfo();
	}

	/** Answers on the main thread, whichever thread calls it. */
	public static void initialize(Context context, final OnInitializationCompleteListener listener)
	{
		StandInService.post(() -> {
			if (listener != null)
				listener.onInitializationComplete(new InitializationStatus()
				{
				});
		});
	}

	public static void setAppMuted(boolean muted)
	{
		appMuted = muted;
	}

	static boolean isAppMuted()
	{
		return appMuted;
	}
}

// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network;
// initialisation always succeeds.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** Starts the SDK and gives its bidding token. */
public final class VungleAds
{
	private static volatile boolean initialized;

	private VungleAds()
	{
	}

	public static void init(Context context, String appId, InitializationListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			initialized = true;
			if (listener != null)
				listener.onSuccess();
		});
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static String getSdkVersion()
	{
		// A fixed string here; the real SDK reports its own version.
		return "7.4.0";
	}

	/** The token that goes into a bid request; a random UUID. */
	public static String getBiddingToken(Context context)
	{
		return UUID.randomUUID().toString();
	}
}

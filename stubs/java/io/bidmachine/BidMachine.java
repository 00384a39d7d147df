// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Starts the SDK; its consent and targeting settings are ignored. */
public final class BidMachine
{
	private static volatile boolean initialized;

	private BidMachine()
	{
	}

	/** Starts the SDK; isInitialized() turns true on the main thread. */
	public static void initialize(Context context, String sourceId)
	{
		new Handler(Looper.getMainLooper()).post(() -> initialized = true);
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static void setSubjectToGDPR(Boolean subject)
	{
	}

	public static void setConsentConfig(boolean consent, String tcfString)
	{
	}

	public static void setTargetingParams(TargetingParams params)
	{
	}
}

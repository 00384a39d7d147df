// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

import android.content.Context;

/** Registers the app with the SDK; its consent settings are ignored. */
public class AdRegistration
{
	public enum CMPFlavor
	{
		MOPUB_CMP
	}

	public enum ConsentStatus
	{
		EXPLICIT_YES, EXPLICIT_NO
	}

	private static AdRegistration instance;

	private AdRegistration()
	{
	}

	/**
	 * A fixed string in this stub, where the SDK reports its own version.
	 */
	public static String getVersion()
	{
		return "9.10.0";
	}

	/** The first call registers the app; later calls give the same registration. */
	public static synchronized AdRegistration getInstance(String appKey, Context context)
	{
		if (instance == null)
			instance = new AdRegistration();
		return instance;
	}

	public static void setCMPFlavor(CMPFlavor flavor)
	{
	}

	public static void setConsentStatus(ConsentStatus status)
	{
	}
}

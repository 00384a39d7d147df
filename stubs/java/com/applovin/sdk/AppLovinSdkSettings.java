// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinSdkSettings: no real network;
// the settings are only kept.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

/** The SDK's settings, from AppLovinSdk.getSettings(). */
public class AppLovinSdkSettings
{
	private boolean verboseLogging;
	private boolean muted;
	private final Map<String, String> extraParameters = new HashMap<>();

	AppLovinSdkSettings()
	{
	}

	public void setVerboseLogging(boolean verbose)
	{
		verboseLogging = verbose;
	}

	/** Whether ads start with their sound off. */
	public void setMuted(boolean muted)
	{
		this.muted = muted;
	}

	public void setExtraParameter(String key, String value)
	{
		extraParameters.put(key, value);
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads): what a load asks for. It keeps what the
// builder was given; the stand-in reads the ad string and the custom targeting.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
	final Map<Class<?>, Bundle> networkExtras;
	/** The bid payload the ad is rendered from; null when none was set. */
	final String adString;
	final String requestAgent;
	final Map<String, String> customTargeting;

	/** For AdManagerAdRequest, which adds custom targeting. */
	protected AdRequest(Map<String, String> customTargeting)
	{
		networkExtras = Collections.emptyMap();
		adString = null;
		requestAgent = null;
		this.customTargeting = Collections.unmodifiableMap(new HashMap<>(customTargeting));
	}

	private AdRequest(Builder builder)
	{
		networkExtras = Collections.unmodifiableMap(new HashMap<>(builder.networkExtras));
		adString = builder.adString;
		requestAgent = builder.requestAgent;
		customTargeting = Collections.emptyMap();
	}

	public static class Builder
	{
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
		private String adString;
		private String requestAgent;

		public Builder()
		{
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			networkExtras.put(adapterClass, extras);
			return this;
		}

		/** A null payload counts as an empty one. */
		public Builder setAdString(String adString)
		{
			this.adString = adString == null ? "" : adString;
			return this;
		}

		public Builder setRequestAgent(String requestAgent)
		{
			this.requestAgent = requestAgent;
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(this);
		}
	}
}

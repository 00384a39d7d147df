// Stand-in for the Google Mobile Ads SDK (play-services-ads): what a load asks for. It keeps the ad
// string and the custom targeting, which the stand-in reads.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
	/** The bid payload the ad is rendered from; null when none was set. */
	final String adString;
	final Map<String, String> customTargeting;

	/** For AdManagerAdRequest, which adds custom targeting. */
	protected AdRequest(Map<String, String> customTargeting)
	{
		adString = null;
		this.customTargeting = Collections.unmodifiableMap(new HashMap<>(customTargeting));
	}

	private AdRequest(Builder builder)
	{
		adString = builder.adString;
		customTargeting = Collections.emptyMap();
	}

	public static class Builder
	{
		private String adString;

		public Builder()
		{
		}

		/**
		 * This stub drops the extras; the real SDK keeps them with the request.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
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
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(this);
		}
	}
}

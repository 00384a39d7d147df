// Stand-in for the Google Mobile Ads SDK (play-services-ads, admanager): a Google Ad Manager request,
// with custom targeting; the stand-in prices its paid events from the "mw-price" key.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public final class AdManagerAdRequest extends AdRequest
{
	private AdManagerAdRequest(Map<String, String> customTargeting)
	{
		super(customTargeting);
	}

	public static final class Builder
	{
		private final Map<String, String> customTargeting = new HashMap<>();

		public Builder()
		{
		}

		public Builder addCustomTargeting(String key, String value)
		{
			customTargeting.put(key, value);
			return this;
		}

		public AdManagerAdRequest build()
		{
			return new AdManagerAdRequest(customTargeting);
		}
	}
}

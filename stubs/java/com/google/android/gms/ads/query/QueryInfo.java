// Stand-in for the Google Mobile Ads SDK (play-services-ads, query): a bidding token (query) for one
// ad format, made on the main thread from the format and a random UUID.
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInService;

import java.util.Locale;
import java.util.UUID;

public class QueryInfo
{
	private final String query;

	private QueryInfo(String query)
	{
		this.query = query;
	}

	public static void generate(Context context, final AdFormat format, AdRequest request,
			final QueryInfoGenerationCallback callback)
	{
		// This stub never fails, but the real SDK can report onFailure instead.
		StandInService.post(() -> callback.onSuccess(
				new QueryInfo("standin-" + format.name().toLowerCase(Locale.ROOT) + "-" + UUID.randomUUID())));
	}

	public String getQuery()
	{
		return query;
	}
}

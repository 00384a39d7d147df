// Stand-in for the Google Mobile Ads SDK (play-services-ads, query): how QueryInfo.generate ends.
// Both methods are concrete.
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback
{
	public void onSuccess(QueryInfo queryInfo)
	{
	}

	public void onFailure(String error)
	{
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads): the error a failed load reports.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError
{
	LoadAdError(String message)
	{
		super(message);
	}
}

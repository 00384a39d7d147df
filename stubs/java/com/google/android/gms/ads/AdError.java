// Stand-in for the Google Mobile Ads SDK (play-services-ads): an error reported by a load or a show.
package com.google.android.gms.ads;

public class AdError
{
	private final String message;

	AdError(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}

// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; every ad comes from the local stand-in.
package com.facebook.ads;

/** Why a load failed. */
public class AdError
{
	private final String message;

	AdError(String message)
	{
		this.message = message;
	}

	public String getErrorMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return message;
	}
}

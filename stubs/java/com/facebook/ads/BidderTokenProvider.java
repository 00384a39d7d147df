// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): no real
// network; the bidder token is a random UUID.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

/** Gives the token that goes into a bid request. */
public final class BidderTokenProvider
{
	private BidderTokenProvider()
	{
	}

	public static String getBidderToken(Context context)
	{
		return UUID.randomUUID().toString();
	}
}

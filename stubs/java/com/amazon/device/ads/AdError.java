// Stand-in for Amazon Publisher Services (com.amazon.android:aps-sdk, DTB): no real network;
// every bid and ad comes from the local stand-in.
package com.amazon.device.ads;

/** Why a bid request failed; getMessage() says why. */
public class AdError
{
	/**
	 * Only a message is kept here; the SDK's AdError also carries an error code.
	 */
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

// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.utils;

/** Why an ad failed to load or show; getMessage() says why. */
public class BMError
{
	/**
	 * The SDK's BMError also carries an error code; this stub keeps only a message.
	 */
	private final String message;

	public BMError(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}

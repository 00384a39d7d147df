// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.models;

/** The result of a won auction. */
public interface AuctionResult
{
	/**
	 * Only three of the SDK's AuctionResult getters are declared in this stub.
	 */
	double getPrice();

	String getDemandSource();

	String[] getAdDomains();
}

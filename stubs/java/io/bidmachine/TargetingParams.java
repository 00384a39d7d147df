// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine;

/** What the app tells the auctions about itself. */
public class TargetingParams
{
	/**
	 * These setters keep nothing here; the real class stores them.
	 */
	public void setPaid(Boolean paid)
	{
	}

	public void setStoreUrl(String storeUrl)
	{
	}

	public void setStoreCategory(String storeCategory)
	{
	}

	public void addBlockedAdvertiserIABCategory(String category)
	{
	}
}

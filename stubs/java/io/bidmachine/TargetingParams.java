// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine;

import java.util.ArrayList;
import java.util.List;

/** What the app tells the auctions about itself. */
public class TargetingParams
{
	private Boolean paid;
	private String storeUrl;
	private String storeCategory;
	private final List<String> blockedCategories = new ArrayList<>();

	public TargetingParams()
	{
	}

	public void setPaid(Boolean paid)
	{
		this.paid = paid;
	}

	public void setStoreUrl(String storeUrl)
	{
		this.storeUrl = storeUrl;
	}

	public void setStoreCategory(String storeCategory)
	{
		this.storeCategory = storeCategory;
	}

	public void addBlockedAdvertiserIABCategory(String category)
	{
		blockedCategories.add(category);
	}
}

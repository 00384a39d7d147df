// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine;

import io.bidmachine.models.AuctionResult;

/**
 * The won auction of a stand-in request, shared by its three request types: the bid is the
 * request's highest price floor (0 without one).
 */
public final class StandInAuction implements AuctionResult
{
	private final String format;
	private final String placementId;
	private final double price;

	public StandInAuction(String format, String placementId, PriceFloorParams priceFloorParams)
	{
		this.format = format;
		this.placementId = placementId;
		price = priceFloorParams != null ? priceFloorParams.getHighestPriceFloor() : 0;
	}

	@Override
	public double getPrice()
	{
		return price;
	}

	@Override
	public String getDemandSource()
	{
		return "standin";
	}

	@Override
	public String[] getAdDomains()
	{
		return new String[0];
	}

	@Override
	public String toString()
	{
		return "AuctionResult{" + format + ", placement=" + placementId + ", price=" + price + ", demandSource=standin}";
	}
}

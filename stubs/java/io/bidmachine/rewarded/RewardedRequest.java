// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.rewarded;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInAuction;
import io.bidmachine.models.AuctionResult;

/**
 * An auction for a rewarded ad. The stand-in settles it when RewardedAd loads it: the bid
 * is the request's highest price floor (0 without one).
 */
public class RewardedRequest
{
	final PriceFloorParams priceFloorParams;
	final String placementId;
	private AuctionResult auctionResult;

	private RewardedRequest(Builder builder)
	{
		priceFloorParams = builder.priceFloorParams;
		placementId = builder.placementId;
	}

	/** The won auction; null until an ad loads for this request. */
	public AuctionResult getAuctionResult()
	{
		return auctionResult;
	}

	/** Settles the auction for a loaded ad. */
	void won()
	{
		auctionResult = new StandInAuction("rewarded", placementId, priceFloorParams);
	}

	public static class Builder
	{
		private PriceFloorParams priceFloorParams;
		private String placementId;

		public Builder()
		{
		}

		public Builder setPriceFloorParams(PriceFloorParams priceFloorParams)
		{
			this.priceFloorParams = priceFloorParams;
			return this;
		}

		public Builder setPlacementId(String placementId)
		{
			this.placementId = placementId;
			return this;
		}

		public RewardedRequest build()
		{
			return new RewardedRequest(this);
		}
	}
}

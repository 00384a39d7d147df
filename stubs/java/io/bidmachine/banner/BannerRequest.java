// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.banner;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInAuction;
import io.bidmachine.models.AuctionResult;

/**
 * An auction for a banner. The stand-in settles it when BannerView loads it: the bid is the
 * request's highest price floor (0 without one).
 */
public class BannerRequest
{
	final PriceFloorParams priceFloorParams;
	final BannerSize size;
	final String placementId;

	private BannerRequest(Builder builder)
	{
		priceFloorParams = builder.priceFloorParams;
		size = builder.size;
		placementId = builder.placementId;
	}

	/** Settles the auction for a loaded banner. */
	AuctionResult won()
	{
		return new StandInAuction("banner " + size, placementId, priceFloorParams);
	}

	public static class Builder
	{
		private PriceFloorParams priceFloorParams;
		private BannerSize size = BannerSize.Size_320x50;
		private String placementId;

		public Builder()
		{
		}

		public Builder setPriceFloorParams(PriceFloorParams priceFloorParams)
		{
			this.priceFloorParams = priceFloorParams;
			return this;
		}

		public Builder setSize(BannerSize size)
		{
			this.size = size;
			return this;
		}

		public Builder setPlacementId(String placementId)
		{
			this.placementId = placementId;
			return this;
		}

		public BannerRequest build()
		{
			return new BannerRequest(this);
		}
	}
}

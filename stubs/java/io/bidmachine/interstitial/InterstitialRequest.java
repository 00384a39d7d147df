// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.interstitial;

import android.content.Context;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInAuction;
import io.bidmachine.models.AuctionResult;

/**
 * An auction for an interstitial. The stand-in settles it when InterstitialAd loads it: the bid
 * is the request's highest price floor (0 without one).
 */
public class InterstitialRequest
{
	final PriceFloorParams priceFloorParams;
	final String placementId;
	private AuctionResult auctionResult;

	private InterstitialRequest(Builder builder)
	{
		priceFloorParams = builder.priceFloorParams;
		placementId = builder.placementId;
	}

	/** Starts the request; the stand-in's auction is settled by InterstitialAd.load. */
	public InterstitialRequest request(Context context)
	{
		return this;
	}

	/** The won auction; null until an ad loads for this request. */
	public AuctionResult getAuctionResult()
	{
		return auctionResult;
	}

	/** Settles the auction for a loaded ad. */
	void won()
	{
		auctionResult = new StandInAuction("interstitial", placementId, priceFloorParams);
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

		public InterstitialRequest build()
		{
			return new InterstitialRequest(this);
		}
	}
}

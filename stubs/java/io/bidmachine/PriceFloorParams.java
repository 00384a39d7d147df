// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine;

/** The price floors of a request; the stand-in's bid is the highest floor (0 with none). */
public class PriceFloorParams
{
	private double highest;

	public PriceFloorParams()
	{
	}

	public PriceFloorParams addPriceFloor(double price)
	{
		if (price > highest)
			highest = price;
		return this;
	}

	/** The highest floor added; 0 when none was. (Read by the stand-in's requests.) */
	public double getHighestPriceFloor()
	{
		return highest;
	}
}

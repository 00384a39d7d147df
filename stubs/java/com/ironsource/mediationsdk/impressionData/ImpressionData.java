// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.impressionData;

/**
 * What is known about a shown mediated ad. adUnit is "interstitial", "rewarded_video" or "banner";
 * the revenue is per impression (precision "RATE").
 */
public class ImpressionData
{
	private final String auctionId;
	private final String adUnit;
	private final String adNetwork;
	private final String instanceName;
	private final String instanceId;
	private final String segmentName;
	private final String ab;
	private final Double revenue;
	private final String precision;

	public ImpressionData(String auctionId, String adUnit, String adNetwork, String instanceName,
			String instanceId, String segmentName, String ab, Double revenue, String precision)
	{
		this.auctionId = auctionId;
		this.adUnit = adUnit;
		this.adNetwork = adNetwork;
		this.instanceName = instanceName;
		this.instanceId = instanceId;
		this.segmentName = segmentName;
		this.ab = ab;
		this.revenue = revenue;
		this.precision = precision;
	}

	public String getAuctionId()
	{
		return auctionId;
	}

	public String getAdUnit()
	{
		return adUnit;
	}

	public String getAdNetwork()
	{
		return adNetwork;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getInstanceId()
	{
		return instanceId;
	}

	public String getSegmentName()
	{
		return segmentName;
	}

	public String getAb()
	{
		return ab;
	}

	public Double getRevenue()
	{
		return revenue;
	}

	public String getPrecision()
	{
		return precision;
	}

	@Override
	public String toString()
	{
		return "auctionId: " + auctionId + ", adUnit: " + adUnit + ", adNetwork: " + adNetwork
				+ ", instanceName: " + instanceName + ", instanceId: " + instanceId + ", segmentName: "
				+ segmentName + ", ab: " + ab + ", revenue: " + revenue + ", precision: " + precision;
	}
}

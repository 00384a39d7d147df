// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** What is known about a shown ad. */
public class ImpressionData
{
	private final String demandSource;
	private final String advertiserDomain;
	private final Pricing pricing;

	ImpressionData(String demandSource, String advertiserDomain, Pricing pricing)
	{
		this.demandSource = demandSource;
		this.advertiserDomain = advertiserDomain;
		this.pricing = pricing;
	}

	public String getDemandSource()
	{
		return demandSource;
	}

	/** Null: the stand-in's ads have no advertiser. */
	public String getAdvertiserDomain()
	{
		return advertiserDomain;
	}

	public Pricing getPricing()
	{
		return pricing;
	}

	/** The price of the impression. */
	public static class Pricing
	{
		private final double value;

		Pricing(double value)
		{
			this.value = value;
		}

		public double getValue()
		{
			return value;
		}
	}
}

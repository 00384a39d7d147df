// Stand-in for the Google Mobile Ads SDK (play-services-ads): the value of one impression, as a paid
// event reports it.
package com.google.android.gms.ads;

public final class AdValue
{
	/** How exact the value is. */
	public @interface PrecisionType
	{
		int UNKNOWN = 0;
	}

	private final int precisionType;
	private final String currencyCode;
	private final long valueMicros;

	AdValue(int precisionType, String currencyCode, long valueMicros)
	{
		this.precisionType = precisionType;
		this.currencyCode = currencyCode;
		this.valueMicros = valueMicros;
	}

	public int getPrecisionType()
	{
		return precisionType;
	}

	public String getCurrencyCode()
	{
		return currencyCode;
	}

	/** The value in millionths of the currency unit. */
	public long getValueMicros()
	{
		return valueMicros;
	}
}

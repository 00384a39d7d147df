// Stand-in for the ironSource Ad Quality SDK public API (com.ironsource.adqualitysdk.sdk): nothing is
// measured or sent; it keeps what it is given and logs it.
package com.ironsource.adqualitysdk.sdk;

/** How much the SDK logs. */
public enum ISAdQualityLogLevel
{
	INFO
}

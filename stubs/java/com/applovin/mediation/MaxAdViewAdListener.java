// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), MaxAdViewAdListener: no real
// network; the stand-in's banners never expand.
package com.applovin.mediation;

/** Callbacks of a banner (MaxAdView). */
public interface MaxAdViewAdListener extends MaxAdListener
{
	void onAdExpanded(MaxAd ad);

	void onAdCollapsed(MaxAd ad);
}

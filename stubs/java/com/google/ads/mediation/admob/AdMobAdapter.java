// Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter class: only its class literal is
// used, to key the network extras bundle of an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
	private AdMobAdapter()
	{
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads, admanager): a Google Ad Manager banner view.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView
{
	public AdManagerAdView(Context context)
	{
		super(context);
	}

	public void loadAd(AdManagerAdRequest request)
	{
		super.loadAd(request);
	}
}

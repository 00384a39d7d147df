// Stand-in for the Google Mobile Ads SDK (play-services-ads): an AdMob banner view.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView
{
	public AdView(Context context)
	{
		super(context);
	}
}

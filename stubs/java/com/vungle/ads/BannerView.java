// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The view of a banner ad, given by BannerAd.getBannerView(). */
public class BannerView extends FrameLayout
{
	BannerView(Context context)
	{
		super(context);
	}
}

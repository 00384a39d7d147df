// Stand-in for the Vungle (Liftoff) SDK 7.x (com.vungle:vungle-ads): no real network; every ad
// comes from the local stand-in.
package com.vungle.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import standin.StandInAd;

/** A banner ad: once loaded, getBannerView() gives the view to add to the layout. */
public class BannerAd extends BaseAd
{
	private final BannerAdSize size;
	private BannerView view;

	public BannerAd(Context context, String placementId, BannerAdSize size)
	{
		super(context, placementId);
		this.size = size == null ? BannerAdSize.BANNER : size;
	}

	/** The banner's view; null until a load succeeds and after finishAd. */
	public BannerView getBannerView()
	{
		return loaded ? view : null;
	}

	/** Ends the banner: its view is emptied and no callback follows. */
	public void finishAd()
	{
		generation++;
		loaded = false;
		if (view != null)
			view.removeAllViews();
		view = null;
	}

	@Override
	void onLoaded()
	{
		if (view == null)
			view = new BannerView(context);
		view.removeAllViews();
		float density = context.getResources().getDisplayMetrics().density;
		view.addView(StandInAd.banner(context, "Vungle banner\nplacement: " + placementId, () -> {
			if (listener != null)
				listener.onAdClicked(this);
		}), new FrameLayout.LayoutParams((int) (size.width * density), (int) (size.height * density),
				Gravity.CENTER));
	}
}

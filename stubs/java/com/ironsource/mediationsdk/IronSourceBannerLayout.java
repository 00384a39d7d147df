// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

/** A mediated banner's view: made by IronSource.createBanner and filled by IronSource.loadBanner. */
public class IronSourceBannerLayout extends FrameLayout
{
	final ISBannerSize size;
	BannerListener listener;
	/** Counts loads (and destroyBanner), so an answer to an earlier load is dropped. */
	int generation;

	IronSourceBannerLayout(Activity activity, ISBannerSize size)
	{
		super(activity);
		this.size = size;
	}

	public void setBannerListener(BannerListener listener)
	{
		this.listener = listener;
	}
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads): the banner view AdView and
// AdManagerAdView share. After a load it holds a stand-in banner (standin.StandInAd.banner) as its child.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import standin.StandInAd;

public abstract class BaseAdView extends FrameLayout
{
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private OnPaidEventListener paidListener;
	private boolean destroyed;

	protected BaseAdView(Context context)
	{
		super(context);
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}

	public void setOnPaidEventListener(OnPaidEventListener listener)
	{
		paidListener = listener;
	}

	/**
	 * Answers on the main thread. A fill puts the banner in, then calls onAdLoaded and onPaidEvent;
	 * a click on the banner calls onAdClicked.
	 */
	public void loadAd(final AdRequest request)
	{
		if (adSize == null || adUnitId == null)
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		final AdSize size = adSize;
		final String unit = adUnitId;
		StandInService.load(unit, request, new StandInService.LoadResult()
		{
			@Override
			public void loaded()
			{
				if (destroyed)
					return;
				showBanner(StandInService.describe("banner " + size.width + "x" + size.height, unit, request), size);
				if (adListener != null)
					adListener.onAdLoaded();
				if (paidListener != null)
					paidListener.onPaidEvent(StandInService.paidValue(request));
			}

			@Override
			public void failed(LoadAdError error)
			{
				if (destroyed)
					return;
				if (adListener != null)
					adListener.onAdFailedToLoad(error);
			}
		});
	}

	private void showBanner(String text, AdSize size)
	{
		removeAllViews();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LayoutParams params = new LayoutParams(Math.round(size.width * metrics.density),
				Math.round(size.height * metrics.density), Gravity.CENTER);
		addView(StandInAd.banner(getContext(), text, () -> {
			if (!destroyed && adListener != null)
				adListener.onAdClicked();
		}), params);
	}

	/** Drops the banner; nothing more is reported. */
	public void destroy()
	{
		destroyed = true;
		removeAllViews();
		adListener = null;
		paidListener = null;
	}
}

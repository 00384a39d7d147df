// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads), banner part: no real network; a
// loaded banner is a plain stand-in banner.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import standin.StandInAd;

/**
 * A banner ad view: empty until load() succeeds, then it shows the banner. Callbacks come on the
 * main thread: onBannerLoaded or onBannerFailedToLoad, then onBannerShown once the loaded banner
 * is on screen, and onBannerClick for each click.
 */
public class BannerView extends FrameLayout
{
	/** Told what happens to the banner. */
	public interface IListener
	{
		void onBannerLoaded(BannerView bannerView);

		void onBannerShown(BannerView bannerView);

		void onBannerClick(BannerView bannerView);

		void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);

		void onBannerLeftApplication(BannerView bannerView);
	}

	private final String placementId;
	private final UnityBannerSize size;
	private IListener listener;
	/** Counts loads and destroy, so an answer to an earlier load is dropped. */
	private int generation;
	/** A loaded banner not yet reported as shown. */
	private boolean showPending;

	public BannerView(Activity activity, String placementId, UnityBannerSize size)
	{
		super(activity);
		this.placementId = placementId;
		this.size = size != null ? size : UnityBannerSize.getDynamicSize(activity);
	}

	/** Null stops the callbacks. */
	public void setListener(IListener listener)
	{
		this.listener = listener;
	}

	public void load()
	{
		final int load = ++generation;
		showPending = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (load != generation)
				return;
			// Placements containing "nofill" fail only in this stub; the real SDK asks its
			// servers.
			if (placementId != null && placementId.contains("nofill"))
			{
				if (listener != null)
					listener.onBannerFailedToLoad(this, new BannerErrorInfo("No fill"));
				return;
			}
			removeAllViews();
			float density = getResources().getDisplayMetrics().density;
			addView(StandInAd.banner(getContext(), "Unity Ads banner\nplacement: " + placementId, () -> {
				if (listener != null)
					listener.onBannerClick(this);
			}), new LayoutParams((int) (size.width * density), (int) (size.height * density), Gravity.CENTER));
			showPending = true;
			if (listener != null)
				listener.onBannerLoaded(this);
			if (isAttachedToWindow())
				reportShown();
		});
	}

	/** Drops the banner and any answer still to come. */
	public void destroy()
	{
		generation++;
		showPending = false;
		removeAllViews();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		reportShown();
	}

	private void reportShown()
	{
		if (!showPending)
			return;
		showPending = false;
		if (listener != null)
			listener.onBannerShown(this);
	}
}

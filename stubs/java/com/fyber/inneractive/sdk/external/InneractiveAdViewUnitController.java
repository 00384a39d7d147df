// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import standin.StandInAd;

/** Shows a spot's loaded banner in a container. */
public class InneractiveAdViewUnitController implements InneractiveUnitController
{
	InneractiveAdSpotManager.Spot spot;
	private InneractiveAdViewEventsListener eventsListener;

	/** The banner's view (named as in the real SDK); set by bindView, null after destroy. */
	public FrameLayout c_3;

	public InneractiveAdViewUnitController()
	{
	}

	/** Null stops the callbacks. */
	public void setEventsListener(InneractiveAdViewEventsListener listener)
	{
		eventsListener = listener;
	}

	/** Puts the loaded banner into the container; onAdImpression follows on the main thread. */
	public void bindView(ViewGroup container)
	{
		final InneractiveAdSpotManager.Spot bound = spot;
		if (c_3 == null)
		{
			Context context = container.getContext();
			float density = context.getResources().getDisplayMetrics().density;
			c_3 = new FrameLayout(context);
			c_3.addView(StandInAd.banner(context, "DT Exchange banner\nspot: " + (bound != null ? bound.spotId : null),
					() -> {
						if (eventsListener != null)
							eventsListener.onAdClicked(bound);
					}), new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density), Gravity.CENTER));
		}
		if (c_3.getParent() instanceof ViewGroup)
			((ViewGroup) c_3.getParent()).removeView(c_3);
		container.addView(c_3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (eventsListener != null)
				eventsListener.onAdImpression(bound);
		});
	}

	public void unbindView(ViewGroup container)
	{
		if (c_3 != null)
			container.removeView(c_3);
	}

	/** Ends the banner: its view is emptied and no callback follows. */
	public void destroy()
	{
		eventsListener = null;
		if (c_3 != null)
		{
			if (c_3.getParent() instanceof ViewGroup)
				((ViewGroup) c_3.getParent()).removeView(c_3);
			c_3.removeAllViews();
			c_3 = null;
		}
	}
}

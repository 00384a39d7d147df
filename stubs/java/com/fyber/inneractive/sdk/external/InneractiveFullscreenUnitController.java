// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import standin.StandInAd;

/** Shows a spot's loaded full-screen ad, once per load. */
public class InneractiveFullscreenUnitController implements InneractiveUnitController
{
	InneractiveAdSpotManager.Spot spot;
	private InneractiveFullscreenVideoContentController content;
	private InneractiveFullScreenAdRewardedListener rewardedListener;
	private InneractiveFullscreenAdEventsListener eventsListener;

	public InneractiveFullscreenUnitController()
	{
	}

	public void addContentController(InneractiveFullscreenVideoContentController content)
	{
		this.content = content;
	}

	public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener)
	{
		rewardedListener = listener;
	}

	public void setEventsListener(InneractiveFullscreenAdEventsListener listener)
	{
		eventsListener = listener;
	}

	/**
	 * Shows the loaded ad: onAdImpression (with its impression data when the listener takes it),
	 * [onAdClicked], and when it ran to its end the video's onProgress and onCompleted and, with a
	 * rewarded listener, onAdRewarded; then onAdDismissed. Without a loaded ad onAdEnteredErrorState
	 * is told.
	 */
	public void show(Activity activity)
	{
		final InneractiveAdSpotManager.Spot shown = spot;
		if (shown == null || !shown.ready)
		{
			new Handler(Looper.getMainLooper()).post(() -> {
				if (eventsListener != null)
					eventsListener.onAdEnteredErrorState(shown,
							new AdDisplayError("No loaded ad to show"));
			});
			return;
		}
		shown.ready = false;
		final long[] shownAt = new long[1];
		StandInAd.showFullScreen(activity, "DT Exchange full-screen ad\nspot: " + shown.spotId
				+ (InneractiveAdManager.muteVideo ? "\n(muted)" : ""), new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
						shownAt[0] = SystemClock.uptimeMillis();
						// The price is always 0 here, unlike real impression data.
						if (eventsListener instanceof InneractiveFullscreenAdEventsListenerWithImpressionData)
							((InneractiveFullscreenAdEventsListenerWithImpressionData) eventsListener)
									.onAdImpression(shown, new ImpressionData("DT Exchange", null,
											new ImpressionData.Pricing(0)));
						else if (eventsListener != null)
							eventsListener.onAdImpression(shown);
					}

					@Override
					public void onClicked()
					{
						if (eventsListener != null)
							eventsListener.onAdClicked(shown);
					}

					@Override
					public void onClosed(boolean completed)
					{
						if (completed)
						{
							VideoContentListener video = content != null ? content.listener : null;
							if (video != null)
							{
								// onProgress is told once, at close, with the time on screen as
								// both values.
								int duration = (int) (SystemClock.uptimeMillis() - shownAt[0]);
								video.onProgress(duration, duration);
								video.onCompleted();
							}
							if (rewardedListener != null)
								rewardedListener.onAdRewarded(shown);
						}
						if (eventsListener != null)
							eventsListener.onAdDismissed(shown);
					}
				});
	}
}

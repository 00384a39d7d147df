// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;
import standin.StandInAd;

/** A rewarded full-screen ad: load a request, then show it once. The stand-in's ads do not expire. */
public class RewardedAd
{
	private final Context context;
	private RewardedListener listener;
	private RewardedRequest request;
	private boolean loaded;
	/** Counts loads and destroy, so an answer to an earlier load is dropped. */
	private int generation;

	public RewardedAd(Context context)
	{
		this.context = context;
	}

	/** Null stops the callbacks. */
	public void setListener(RewardedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Loads the request's ad. The answer comes on the main thread: onAdLoadFailed ("No fill") when
	 * the placement contains "nofill", otherwise onAdLoaded with the request's auction settled.
	 */
	public void load(RewardedRequest request)
	{
		final int load = ++generation;
		this.request = request;
		loaded = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (load != generation)
				return;
			if (request.placementId != null && request.placementId.contains("nofill"))
			{
				if (listener != null)
					listener.onAdLoadFailed(this, new BMError("No fill"));
				return;
			}
			request.won();
			loaded = true;
			if (listener != null)
				listener.onAdLoaded(this);
		});
	}

	public boolean canShow()
	{
		return loaded;
	}

	/**
	 * Always false in this stub; the SDK's ads can expire, and their listener is then told through
	 * onAdExpired.
	 */
	public boolean isExpired()
	{
		return false;
	}

	/**
	 * Shows the loaded ad: [onAdClicked], then, when it ran to its end, onAdRewarded, then
	 * onAdClosed.
	 */
	public void show()
	{
		loaded = false;
		StandInAd.showFullScreen(context, "BidMachine rewarded\nplacement: "
				+ (request.placementId != null ? request.placementId : "default"), new StandInAd.Events()
				{
					@Override
					public void onShown()
					{
					}

					@Override
					public void onClicked()
					{
						if (listener != null)
							listener.onAdClicked(RewardedAd.this);
					}

					@Override
					public void onClosed(boolean completed)
					{
						if (completed && listener != null)
							listener.onAdRewarded(RewardedAd.this);
						if (listener != null)
							listener.onAdClosed(RewardedAd.this, completed);
					}
				});
	}

	/** Ends the ad: a load still under way is not answered. */
	public void destroy()
	{
		generation++;
		loaded = false;
	}
}

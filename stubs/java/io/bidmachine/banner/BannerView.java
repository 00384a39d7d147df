// Stand-in for the BidMachine SDK (io.bidmachine:ads): no real network; every auction and ad comes
// from the local stand-in.
package io.bidmachine.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;
import standin.StandInAd;

/** A banner: load a request into it; once loaded it shows the ad. */
public class BannerView extends FrameLayout
{
	private BannerListener listener;
	private AuctionResult auctionResult;
	/** Counts loads and destroy, so an answer to an earlier load is dropped. */
	private int generation;

	public BannerView(Context context)
	{
		super(context);
	}

	/** Null stops the callbacks. */
	public void setListener(BannerListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Loads the request's banner. The answer comes on the main thread: onAdLoadFailed ("No fill")
	 * when the placement contains "nofill", otherwise the ad is shown in this view and onAdLoaded
	 * is told.
	 */
	public void load(BannerRequest request)
	{
		final int load = ++generation;
		auctionResult = null;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (load != generation)
				return;
			if (request.placementId != null && request.placementId.contains("nofill"))
			{
				if (listener != null)
					listener.onAdLoadFailed(this, new BMError("No fill"));
				return;
			}
			auctionResult = request.won();
			removeAllViews();
			float density = getContext().getResources().getDisplayMetrics().density;
			// Clicks go nowhere in this stub; the real banner reports them.
			addView(StandInAd.banner(getContext(), "BidMachine banner " + request.size.width + "x"
					+ request.size.height + "\nplacement: "
					+ (request.placementId != null ? request.placementId : "default"), () -> {
					}), new LayoutParams((int) (request.size.width * density),
					(int) (request.size.height * density), Gravity.CENTER));
			if (listener != null)
				listener.onAdLoaded(this);
		});
	}

	/** The won auction of the loaded banner; null before a load succeeds. */
	public AuctionResult getAuctionResult()
	{
		return auctionResult;
	}

	/** Ends the banner: its ad is removed and a load still under way is not answered. */
	public void destroy()
	{
		generation++;
		removeAllViews();
	}
}

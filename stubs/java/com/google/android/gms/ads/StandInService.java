// Stand-in for the Google Mobile Ads SDK's ad serving (no SDK type of that name; no network): answers
// loads on the main thread, prices paid events from the request, and shows ads with standin.StandInAd.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.Locale;

import standin.StandInAd;

public final class StandInService
{
	/** How a load ends; called on the main thread. */
	public interface LoadResult
	{
		void loaded();

		void failed(LoadAdError error);
	}

	/** A precision that is not UNKNOWN: the value is the price the request itself carries. */
	private static final int PRECISION_PUBLISHER_PROVIDED = 2;

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private StandInService()
	{
	}

	/** Runs the task later on the main thread. */
	public static void post(Runnable task)
	{
		MAIN.post(task);
	}

	/**
	 * Answers a load on the main thread: a fill, unless the ad unit id contains "nofill" or the
	 * request carries an empty ad string (bid payload).
	 */
	public static void load(String adUnitId, AdRequest request, final LoadResult result)
	{
		final String error = loadError(adUnitId, request);
		post(() -> {
			if (error == null)
				result.loaded();
			else
				result.failed(new LoadAdError(error));
		});
	}

	private static String loadError(String adUnitId, AdRequest request)
	{
		if (adUnitId.contains("nofill"))
			return "No fill";
		if (request.adString != null && request.adString.trim().isEmpty())
			return "Empty ad string";
		return null;
	}

	/**
	 * The value of one impression: the request's "mw-price" custom targeting is a price in dollars
	 * per thousand impressions, so one impression is worth price * 1000 micros. A request without a
	 * readable price gives 0 with precision UNKNOWN.
	 */
	static AdValue paidValue(AdRequest request)
	{
		// The real SDK values an impression from the served ad, but here the request's "mw-price"
		// sets it: a price of 2.5 gives 2500 micros.
		String price = request == null ? null : request.customTargeting.get("mw-price");
		if (price != null)
		{
			try
			{
				double dollars = Double.parseDouble(price.trim());
				if (dollars >= 0 && !Double.isInfinite(dollars))
					return new AdValue(PRECISION_PUBLISHER_PROVIDED, "USD", Math.round(dollars * 1000));
			}
			catch (NumberFormatException e)
			{
				// not a price: falls through to an unknown value
			}
		}
		return new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0);
	}

	/** What the stand-in ad shows: the network, the format and the ad unit. */
	static String describe(String format, String adUnitId, AdRequest request)
	{
		StringBuilder text = new StringBuilder();
		text.append(request instanceof AdManagerAdRequest ? "Google Ad Manager " : "Google AdMob ");
		text.append(format).append("\nad unit ").append(adUnitId);
		if (request != null && request.adString != null)
			text.append("\nfrom a bid");
		AdValue value = paidValue(request);
		if (value.getPrecisionType() != AdValue.PrecisionType.UNKNOWN)
			text.append(String.format(Locale.ENGLISH, "\n$%.2f CPM", value.getValueMicros() / 1000.0));
		return text.toString();
	}

	/** One loaded full-screen ad (interstitial or rewarded). */
	public static final class FullScreen
	{
		private final String format;
		private final String adUnitId;
		private final AdRequest request;
		private FullScreenContentCallback callback;
		private OnPaidEventListener paidListener;

		public FullScreen(String format, String adUnitId, AdRequest request)
		{
			this.format = format;
			this.adUnitId = adUnitId;
			this.request = request;
		}

		public void setCallback(FullScreenContentCallback callback)
		{
			this.callback = callback;
		}

		public void setPaidListener(OnPaidEventListener paidListener)
		{
			this.paidListener = paidListener;
		}

		/**
		 * Shows the ad. Shown → onAdShowedFullScreenContent, then onPaidEvent; a click →
		 * onAdClicked; closed → (reward given, and the ad ran to its end) onUserEarnedReward, then
		 * onAdDismissedFullScreenContent. reward is null for an interstitial.
		 */
		public void show(Activity activity, final OnUserEarnedRewardListener reward)
		{
			String text = describe(format, adUnitId, request);
			if (MobileAds.isAppMuted())
				text += "\nsound off";
			StandInAd.showFullScreen(activity, text, new StandInAd.Events()
			{
				@Override
				public void onShown()
				{
					if (callback != null)
						callback.onAdShowedFullScreenContent();
					if (paidListener != null)
						paidListener.onPaidEvent(paidValue(request));
				}

				@Override
				public void onClicked()
				{
					if (callback != null)
						callback.onAdClicked();
				}

				@Override
				public void onClosed(boolean completed)
				{
					if (reward != null && completed)
						reward.onUserEarnedReward(new RewardItem()
						{
						});
					if (callback != null)
						callback.onAdDismissedFullScreenContent();
				}
			});
		}
	}
}

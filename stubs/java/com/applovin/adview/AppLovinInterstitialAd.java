// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), AppLovinInterstitialAd: no real
// network; full-screen ads are shown by the local stand-in.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

import standin.StandInAd;

/** Makes the dialog that shows interstitials. */
public class AppLovinInterstitialAd
{
	private AppLovinInterstitialAd()
	{
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context)
	{
		// The sdk argument is ignored in this stub, while the SDK ties the dialog to that
		// instance.
		return new Dialog(context);
	}

	/**
	 * Shows an ad full screen and tells, on the main thread: adDisplayed, videoPlaybackBegan;
	 * videoPlaybackEnded before the first click or at the close, whichever comes first (a click
	 * leaves the video as if from its end card); adClicked per click; userRewardVerified when a
	 * rewarded ad ran to its end; then adHidden. A null listener is skipped.
	 */
	static void show(Context context, String format, AppLovinAd ad, AppLovinAdDisplayListener displayListener,
			AppLovinAdVideoPlaybackListener videoListener, AppLovinAdClickListener clickListener,
			AppLovinAdRewardListener rewardListener)
	{
		StandInAd.showFullScreen(context, "AppLovin " + format + "\n" + ad, new StandInAd.Events()
		{
			private boolean playbackEnded;

			@Override
			public void onShown()
			{
				if (displayListener != null)
					displayListener.adDisplayed(ad);
				if (videoListener != null)
					videoListener.videoPlaybackBegan(ad);
			}

			@Override
			public void onClicked()
			{
				if (clickListener == null)
					return;
				endPlayback(true);
				clickListener.adClicked(ad);
			}

			@Override
			public void onClosed(boolean completed)
			{
				endPlayback(completed);
				if (completed && rewardListener != null)
					rewardListener.userRewardVerified(ad, new HashMap<>());
				if (displayListener != null)
					displayListener.adHidden(ad);
			}

			private void endPlayback(boolean fullyWatched)
			{
				if (playbackEnded)
					return;
				playbackEnded = true;
				if (videoListener != null)
					videoListener.videoPlaybackEnded(ad, fullyWatched ? 100 : 0, fullyWatched);
			}
		});
	}

	private static final class Dialog implements AppLovinInterstitialAdDialog
	{
		private final Context context;
		private AppLovinAdClickListener clickListener;
		private AppLovinAdDisplayListener displayListener;
		private AppLovinAdVideoPlaybackListener videoListener;

		Dialog(Context context)
		{
			this.context = context;
		}

		@Override
		public void setAdClickListener(AppLovinAdClickListener listener)
		{
			clickListener = listener;
		}

		@Override
		public void setAdDisplayListener(AppLovinAdDisplayListener listener)
		{
			displayListener = listener;
		}

		@Override
		public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener)
		{
			videoListener = listener;
		}

		@Override
		public void showAndRender(AppLovinAd ad)
		{
			show(context, "interstitial", ad, displayListener, videoListener, clickListener, null);
		}
	}
}

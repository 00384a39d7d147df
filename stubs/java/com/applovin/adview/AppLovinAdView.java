// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk), the banner view AppLovinAdView: no
// real network; the banner comes from the local stand-in.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import standin.StandInAd;

/** A banner for a zone: loadNextAd loads and shows an ad, renderAd shows a loaded one. */
public class AppLovinAdView extends FrameLayout
{
	private final String zoneId;
	private AppLovinAdLoadListener adLoadListener;
	private AppLovinAdClickListener adClickListener;
	private AppLovinAd rendered;

	/** The stand-in draws every size the same way: a bar filling the view. */
	public AppLovinAdView(AppLovinAdSize size, String zoneId, Context context)
	{
		super(context);
		this.zoneId = zoneId;
	}

	/** Null stops the load callbacks. */
	public void setAdLoadListener(AppLovinAdLoadListener listener)
	{
		adLoadListener = listener;
	}

	/** Null stops the click callbacks. */
	public void setAdClickListener(AppLovinAdClickListener listener)
	{
		adClickListener = listener;
	}

	/**
	 * Loads an ad for the zone and shows it; then on the main thread adReceived, or
	 * failedToReceiveAd (204, no fill, when the zone id contains "nofill").
	 */
	public void loadNextAd()
	{
		AppLovinSdk.getInstance(getContext()).getAdService().loadNextAdForZoneId(zoneId,
				new AppLovinAdLoadListener()
				{
					@Override
					public void adReceived(AppLovinAd ad)
					{
						renderAd(ad);
						if (adLoadListener != null)
							adLoadListener.adReceived(ad);
					}

					@Override
					public void failedToReceiveAd(int code)
					{
						if (adLoadListener != null)
							adLoadListener.failedToReceiveAd(code);
					}
				});
	}

	/** Shows the ad in the view; a click on it is told to the click listener. */
	public void renderAd(AppLovinAd ad)
	{
		if (ad == rendered)
			return;
		rendered = ad;
		removeAllViews();
		addView(StandInAd.banner(getContext(), "AppLovin banner\n" + ad, () -> {
			if (adClickListener != null)
				adClickListener.adClicked(ad);
		}), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}

/*
 * Declares what an activity hosting ads supplies: reward, dismissal and display events; the layout
 * ids and content for internal ads; sound state; crash keys; offerwall credits; and an identifier
 * once it is received.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public interface MWActivity {
	public void adRewarded(int totalAdsWatched);
	public void adDismissed();
	public Activity getActivity();
	public int getInternalAdLayout();
	public int getInternalAdLayoutId();
	public int getInternalAdButton();
	public void setCrashString(String key, String value);
	public int getMaxInternalAds();
	public ArrayList<String> getInternalAdInfo(int adIndex);
	public void	internalAdSkipAction(View view);
    public void adWasDisplayed();
	public void offerwallCredits(int credits, int totalStudsEarned);
    public void firstInterstitialLoaded();
    public boolean isSoundOn();
    public void setNoStartStop();
    public void onMWIDReceived(String mwid);
}

/*
 * Callback interface through which the advertising layer reports load results, dismissals,
 * rewards, clicks, credits, banner and parameter readiness, and log or crash data.
 */
package com.cyreno.advertising;

/**
 * @hide
 */
public interface UnityAdControlListener {
	public void requestSuccess();
	public void requestError();
	public void firstInterstitialLoaded();
	public void adDismissed();
	public void adRewarded(int value);
	public void adClick(String type, String netName, String sourceName);
	public void logEvent(String category, String msg);
	public void offerwallCredits(int credits, int totalCredits);
	public void onMWIDReceived(String mwid);
	public void adBannerReady();
	public void adParamsReady();
	public void logAdData(String msg);
	public void adCrashData(String type, String msg);
	public void adDisplayTimeout();
}

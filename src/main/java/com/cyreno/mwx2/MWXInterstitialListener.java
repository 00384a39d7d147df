/*
 * Callbacks an app implements to follow an interstitial from loaded or failed, through show and
 * shown, to clicked and dismissed, each given the ad.
 */
package com.cyreno.mwx2;

public interface MWXInterstitialListener {
	
	public void onInterstitialLoaded( MWXInterstitial interstitial );
	
	public void onInterstitialFailed( MWXInterstitial interstitial );
	
	public void onInterstitialShow( MWXInterstitial interstitial );
	
	public void onInterstitialShown( MWXInterstitial interstitial );
	
	public void onInterstitialClicked( MWXInterstitial interstitial );
	
	public void onInterstitialDismissed( MWXInterstitial interstitial );
	
}

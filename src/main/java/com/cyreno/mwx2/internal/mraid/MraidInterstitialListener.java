/*
 * Extends MraidListener, typed to MraidInterstitialViewController, with reports for showing,
 * clicks and dismissal; showing and dismissal each have two callbacks.
 */
package com.cyreno.mwx2.internal.mraid;

public interface MraidInterstitialListener extends MraidListener<MraidInterstitialViewController> {
	void onShow(MraidInterstitialViewController controller);

	void onShown(MraidInterstitialViewController controller);

	void onClick(MraidInterstitialViewController controller);

	void onDismiss(MraidInterstitialViewController controller);

	void onDismissed(MraidInterstitialViewController controller);
}

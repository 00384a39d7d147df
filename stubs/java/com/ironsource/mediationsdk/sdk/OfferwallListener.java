// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** What happens to the offerwall and its credits. */
public interface OfferwallListener
{
	void onOfferwallAvailable(boolean available);

	void onOfferwallOpened();

	void onOfferwallShowFailed(IronSourceError error);

	/**
	 * New credits: credits since the last acknowledged ones, totalCredits all the user earned.
	 * Returning true acknowledges them; otherwise they come again with the next credits.
	 */
	boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

	void onGetOfferwallCreditsFailed(IronSourceError error);

	void onOfferwallClosed();
}

/*
 * Runs an interstitial tier as a price auction across all of its backfill and source adapters. The
 * constructor copies an existing tier and collects each distinct adapter into otherSources.
 * startRequests checks the session and daily caps, then requestOtherAdapters refreshes or requests
 * the enabled adapters and drops disabled ones. Adapter callbacks (requestSuccess, requestError,
 * adExpired, removeAdapter) keep currentAdapter on the best ready adapter through
 * findHighestBidder, and display shows that adapter and clears it. The otherActive flag marks a
 * running request pass, and removeAdapter leaves the list alone while it is set.
 */
package com.cyreno.advertising;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

// This tier requests all of its sources and displays the highest priced ready ad.
public class MWAdNetBidderTier extends MWAdNetTier {
	/**
	 * requestCount counts the startRequests calls that got past the caps; requestOthers comes from
	 * the "requestothers" config parameter and defaults to 0.
	 */
	int requestCount=0,requestOthers;
	ArrayList<MWAdNetAdapter> otherSources;
	/**
	 * Set while requestOtherAdapters walks otherSources; removeAdapter checks it because removing
	 * from an ArrayList during a for-each loop throws ConcurrentModificationException.
	 */
	boolean otherActive;


	public MWAdNetBidderTier(MWAdNetTier tier)
	// copy existing tier to tier flagged as bidder
	{
		super(tier.controller,tier.config);
		select = "B";
		// Reads the backfill and sources fields, so it has to run after the superclass
		// constructor.
		findOtherSources();
		requestOthers = getPositiveIntParam(config, "requestothers", 0);
	}

	/**
	 * Static, so it can clear any tier: it unflags every backfill and source adapter as a bidder
	 * and detaches it from the tier.
	 */
	protected static void cleanupAdapters(MWAdNetTier tier)
	// new game started, clear any leftover adapters as bidders
	{
		if ( tier.backfill != null )
			for (MWAdNetAdapter adapter : tier.backfill) {
				adapter.bidder=false;
				adapter.removeTier(tier);
			}
		if ( tier.sources != null )
			for (MWTierSource source : tier.sources) {
				source.adapter.bidder=false;
				source.adapter.removeTier(tier);
			}
	}

	/**
	 * The current adapter's price is the bar, and only a strictly higher price replaces it. If the
	 * current adapter is at 1.2 and ready adapters A and B both bid 1.5, A wins because it comes
	 * first. With no current adapter the bar is 0, so a ready adapter priced 0 is never picked
	 * here. Exceptions are printed and swallowed.
	 */
	protected void findHighestBidder(Boolean logBids) {
		try {
			double price=0;
			if ( otherSources == null || otherSources.size() == 0)
				return;

			if ( currentAdapter != null)
				price = currentAdapter.getAdPrice();
			for (MWAdNetAdapter adapter : otherSources) {
				if ( adapter.enabled && adapter.isAdReady() ) {
					if ( logBids )
						Log.e("AC2", "***Bid Info " + adapter.getAdPrice() + " " + adapter.sourceName);
					if (adapter.getAdPrice() > price) {
						currentAdapter = adapter;
						price = adapter.getAdPrice();
					}
				}
			}
			if ( currentAdapter != null )
				log("price="+price+" highest bidder "+currentAdapter.sourceName );
		}
		catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	protected void removeAdapter(MWAdNetAdapter adapter)
	// remove adapter that's no longer a bidder
	{
		super.removeAdapter(adapter);
		if ( currentAdapter == adapter ) {
			currentAdapter = null;
			// The removed adapter was the winner, so the auction is run again among the adapters
			// that remain.
			findHighestBidder(false);
		}
		if ( otherSources != null && otherSources.size() != 0 )
			try {
				// While a request pass is running, the adapter is left in otherSources and only
				// the superclass removal takes effect.
				if (!otherActive) {
					log(adapter.sourceName+" removed from bidder I");
					otherSources.remove(adapter);
				}
			} catch (Throwable tr) {}
	}

	/**
	 * Merges backfill adapters and then source adapters, skipping duplicates. The list stays null
	 * when both are null or empty, and callers check for that.
	 */
	private void findOtherSources() {
		otherSources = null;
		if (backfill != null)
			for (MWAdNetAdapter adapter : backfill) {
				if (otherSources == null)
					otherSources = new ArrayList<>();
				if (!otherSources.contains(adapter))
					otherSources.add(adapter);
			}
		if (sources != null) {
			for (MWTierSource source : sources) {
				if (otherSources == null)
					otherSources = new ArrayList<>();
				if (!otherSources.contains(source.adapter))
					otherSources.add(source.adapter);
			}
		}
	}

	/**
	 * An adapter that is no longer ready is dropped and the auction is re-run. A missing winner or
	 * a non-positive price both give 0.
	 */
	protected double getAdPrice() {
		if ( currentAdapter == null || !currentAdapter.isAdReady() ) {
			currentAdapter = null;
			findHighestBidder(false);
		}
		if ( currentAdapter != null ) {
			double price = currentAdapter.getAdPrice();
			if ( price > 0 )
				return price;
		}
		return 0;
	}

	public void adExpired(MWAdNetAdapter adapter)
	// callback by an adapter with expired interstitial
	{
		log("Ad expired");
		if ( currentAdapter == adapter) {
			currentAdapter = null;
			findHighestBidder(false);
		}
	}

	/**
	 * For each enabled adapter: a ready adapter with refreshOpt > 0 is refreshed and stops being
	 * the winner; any other ready one counts as cached; a not-ready bidder is always requested;
	 * and any other not-ready adapter is requested only if the current price is at or below its
	 * floor. With the winner at 2.0, a floor of 1.5 skips the adapter and a floor of 3.0 requests
	 * it.
	 */
	private void requestOtherAdapters()
	// request new interstitial for all other available sources
	{
		int count=0, cached=0;
		long startTime;
		double price=0;

		if ( otherActive ) {
			log("requestOtherAdapters already active");
			return;
		}
		startTime = System.currentTimeMillis();
		otherActive = true;
		log("requestOtherAdapters");
		if ( otherSources == null || otherSources.size() == 0) {
			otherActive = false;
			return;
		}

		if ( currentAdapter != null )
			price = currentAdapter.getAdPrice();

		for (MWAdNetAdapter adapter : otherSources) {
			if ( adapter.enabled ) {
				if ( adapter.isAdReady() ) {
					if ( adapter.refreshOpt > 0) {
						adapter.refresh();
						if (adapter == currentAdapter)
							currentAdapter = null;
					}
					else
						cached++;
				}
				else if ( adapter.supportsBidder() ) {
					count++;
					adapter.preRequest(this);
				}
				else if ( price <= adapter.priceFloor ) {
					count++;
					adapter.preRequest(this);
				}
				else {
					log( "high price:"+price+" price floor:"+adapter.priceFloor+" "+adapter.sourceName);
					// This skips the time check below for this adapter.
					continue;
				}
			}

			// Once the pass takes longer than 2500 ms it stops early and skips both the pruning
			// and the auction below.
			if ( System.currentTimeMillis() - startTime > 2500 ) {
				log("requestOtherAdapters time exceeded");
				log("requests on " + count + " of " + otherSources.size() + " ad sources, cached " + cached);
				otherActive = false;
				return;
			}
		}

		try {
			for (int i = 0; i < otherSources.size(); i++) {
				MWAdNetAdapter adapter = otherSources.get(i);
				if (adapter != null && !adapter.enabled) {
					log(adapter.sourceName+" removed from bidder D");
					otherSources.remove(i);
					// The index steps back so that the element shifted into slot i is not skipped.
					i--;
				}
			}
			findHighestBidder(false);
		}
		catch (Throwable tr) {}

		otherActive = false;
		log("requestOtherAdapters time="+(System.currentTimeMillis()-startTime));
		log("requests on "+count+" of "+otherSources.size()+" ad sources, cached "+cached);
	}

	public boolean display()
	// initiate interstitial display
	{
		boolean rc = false;

		lastSourceDisplayed = null;
		try {
			// A current adapter whose ad is gone is dropped before the price search. If there is
			// no ready bidder after it, this falls back to the last enabled, ready adapter in the
			// list, whatever its price.
			if ( currentAdapter == null || !currentAdapter.isAdReady() ) {
				currentAdapter = null;
				findHighestBidder(false);
			}
			if ( currentAdapter == null && otherSources != null )
				for (MWAdNetAdapter adapter : otherSources) {
					if ( adapter.enabled && adapter.isAdReady() )
						currentAdapter = adapter;
				}
			// The state is updated only when preDisplay reports that the ad was shown. The display
			// count feeds the caps checked in startRequests.
			if ( currentAdapter != null ) {
				rc = currentAdapter.preDisplay(this);
				if ( rc ) {
					lastAdTime = SystemClock.uptimeMillis();
					lastSourceDisplayed = currentAdapter;
					if (rc || !requestInProgress)
						currentAdapter = null;
					displays++;
					if ( dailyCap > 0 )
						updateDailyDisplays();
					controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return rc;
	}

	public boolean startRequests()
	// attempt to initiate new interstitial request
	{
		log("startRequests");
		// With sessionCap 3 and 3 displays, no request is made. With dailyCap 5, 2 displays this
		// session and 3 saved earlier also block it.
		if ( sessionCap > 0 )
			if (displays >= sessionCap)
				return false;

		if ( dailyCap > 0 )
			if (displays + savedDailyDisplays >= dailyCap)
				return false;

		requestCount++;

		// Resets the backfill selection state, since this tier requests all of its sources instead
		// of walking backfill.
		selectedByBackfill = false;
		backfillPosition = -1;
		noBackfillOnError = true;

		try {
			requestOtherAdapters();
		}
		catch (Throwable tr) {
			// Clears the flag so that a later pass is not refused as "already active".
			otherActive = false;
			return false;
		}

		return true;
	}

	protected void requestError(MWAdNetAdapter adapter)
	// callback by adapter for error request failure
	{
		try {
			log("requestError source=" + adapter.sourceName);
			requestInProgress = false;
			if (currentAdapter == adapter)
				currentAdapter = null;
		}
		catch (Throwable tr) {}
	}

	/**
	 * When there is no winner, the auction runs first. The reporting adapter then takes over if
	 * the auction found nothing or if it bids strictly more: a winner at 1.0 loses to a success at
	 * 1.4.
	 */
	void requestSuccess(MWAdNetAdapter adapter) {
		try {
			double price = adapter.getAdPrice();
			log("requestSuccess source=" + adapter.sourceName + " price=" + price);
			if ( currentAdapter == null )
				findHighestBidder(false);
			if (currentAdapter == null ) {
				log("Source "+adapter.sourceName+" new high bidder");
				currentAdapter = adapter;
			}
			else if ( price > currentAdapter.getAdPrice() ) {
				log("Source "+adapter.sourceName+" new high bidder");
				currentAdapter = adapter;
			}
			requestInProgress = false;
		}
		catch (Throwable tr)
		{}
	}

}

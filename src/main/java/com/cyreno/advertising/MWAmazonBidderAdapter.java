/*
 * Fetches a header-bidding bid from the Amazon DTB SDK and maps its price point to a configured
 * price, so callers can decide whether to pass the bid keywords on. adapterInit reads the app and
 * slot ids and the "amazonprice" table. startNet registers the SDK behind the controller's shared
 * AmazonInitialised flag, applies GDPR consent and fires the first bid. The asynchronous callback
 * in requestAmazonBid stores the keywords, price point and bid info. getAmazonKeywords then prices
 * the bid and clears the keywords, which lets the next requestAmazonBid go ahead.
 */
package com.cyreno.advertising;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one unconsumed Amazon bid at a time: a new request is only made once
 * getAmazonKeywords has handed out or dropped the previous keywords.
 */
public class MWAmazonBidderAdapter extends MWAdNetAdapter {
	protected static boolean initialized;
	private String amazonApp;
	private String amazonSlot;
	private JSONArray amazonKeywordsPrices;
	private String amazonKeywords;
	public double amazonPrice;
	public String bidInfo;
	public String amznSlots;
	private int amazonErrors;
	private boolean amazonConfigured;
	private boolean amazonRequestInProgress;

	@Override
	public void adapterInit(JSONObject params) {
		netName = "AmazonBidder";
		amazonConfigured = false;
		try {
			amazonApp = params.getString("amazonapp");
			// The slot id doubles as the placement id. With org.json a missing key throws, which
			// lands in the catch with amazonConfigured still false.
			tdPlacementID = amazonSlot = params.getString("amazonslot");
			if(amazonApp != null && amazonSlot != null) {
				amazonConfigured = true;
			}	
			// When disabled, the price table is never loaded, so getAmazonKeywords always returns
			// null.
			if(controller.isNetDisabled("Amazon")) {
				log("Amazon Disabled by Disable param");
				amazonConfigured = false;
			} else {
				loadAmazonPrices(params);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getSDKVersion() {
		return AdRegistration.getVersion();
	}
	
	
	@Override
	public boolean startNet() {
		// The controller-wide flag stops a second adapter instance from registering again.
		// startNet reports true even when it skips or fails.
		if(amazonConfigured && !MWAdNetController.AmazonInitialised) {
			try {
				AdRegistration.getInstance(amazonApp, activity);
				
				if(controller.subjectToGDPR) {
					AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
					if(controller.consentObtained) {
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
					} else {
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);	
					}
				}
				MWAdNetController.AmazonInitialised = true;
				requestAmazonBid();
			} catch (Throwable e) {
				amazonConfigured = false;
				controller.logCriticalError("Error initializing Amazon", e);
				if (e instanceof NoClassDefFoundError && !controller.noSupportAlert 
						&& AdControl2.BuildType != 1) {
					controller.errorAlert("Missing DTBAndroidSDK dependency");
				}
			}
		}

		return true;
	}
	
	/**
	 * Skips the request when the adapter is unconfigured, when a bid is still unconsumed, or when
	 * a request is already pending.
	 */
	void requestAmazonBid() {
		if(!amazonConfigured)
			return;
		
		if (amazonKeywords != null)
			return;
		
		if(amazonRequestInProgress)
			return;
		
		try {
			// Clearing amznSlots makes getAmazonKeywords return null until the new bid arrives.
			bidInfo = null;
			amznSlots = null;
			amazonRequestInProgress = true;
			
			DTBAdRequest loader = new DTBAdRequest();
			
			String ccpaPrivacyString = controller.getCCPAPrivacyString();
			
			// Only a four-character CCPA string is attached. A failure here is printed and the
			// request still goes out.
			if(ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
				try { loader.putCustomTarget("us_privacy", ccpaPrivacyString); } 
				catch (Throwable e) {
					System.out.println(e.getMessage());
				}
			}
			
			loader.setSizes(MWAdNetController.tablet ? new DTBAdSize(728, 90, amazonSlot) : new DTBAdSize(320, 50, amazonSlot));
			loader.loadAd(new DTBAdCallback() {
				@Override
				public void onFailure(AdError adError) {
					log("requestAmazonBid error: " + adError.getMessage());
					// Clearing the pending flag allows a retry. For example, with attempts 3 the
					// fourth failure disables the adapter.
					amazonRequestInProgress = false;
					amazonErrors++;
					if (amazonErrors > attempts) {
						amazonConfigured = false;
						log("Amazon errors exceeded attempts");
					}
				}
				
				@Override
				public void onSuccess(DTBAdResponse response) {
					try {
						amazonRequestInProgress = false;
						// Once the keywords are non-null, requestAmazonBid returns early until
						// getAmazonKeywords consumes them.
						amazonKeywords = response.getMoPubKeywords();
						amznSlots = SDKUtilities.getPricePoint(response);
						bidInfo = SDKUtilities.getBidInfo(response);
						log("amazonKeywords=" + amazonKeywords);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
	    } catch (Throwable e) {
			controller.logCriticalError("Amazon bid exception", e);
		}
	}
	
	/**
	 * Every entry must carry "keyword" and "price". A single bad entry discards the whole table
	 * and disables the adapter.
	 */
	private void loadAmazonPrices(JSONObject params) {
		try {	
			amazonKeywordsPrices = params.getJSONArray("amazonprice");
		} catch(Throwable e) {
			amazonKeywordsPrices = null;
		}
		
		if(amazonKeywordsPrices == null)
			return;
		
		try {	
			for(int i = 0; i < amazonKeywordsPrices.length(); ++i) {
				JSONObject keyword = amazonKeywordsPrices.getJSONObject(i);
				if(keyword.getString("keyword") == null || keyword.getString("price") == null) {
					amazonKeywordsPrices = null;
					amazonConfigured = false;
					controller.logConfigError("amazonprice invalid"); 
					return;
				}
			}
		} catch (Throwable e) {
			amazonKeywordsPrices = null;
			amazonConfigured = false;
			controller.logConfigError("amazonprice error");
		}
	}
	
	
	/**
	 * Finds the table entry whose keyword equals the bid's price point. Example: the entry has
	 * price "0.5" and minimumPrice is 0.3, so the keywords are returned and cleared; with
	 * minimumPrice 0.8 it returns null.
	 */
	String getAmazonKeywords(double minimumPrice) {
		if (amazonKeywordsPrices == null)
			return null;
		
		if (amazonKeywords == null || amznSlots == null)
			return null;
			
		try {
			for(int i = 0; i < amazonKeywordsPrices.length(); ++i) {
				JSONObject keyword = amazonKeywordsPrices.getJSONObject(i);
				String slot = keyword.getString("keyword");
				if(slot != null && amznSlots.equals(slot)) {
					// amazonPrice is set before the comparison, so callers can read the matched
					// price even when the bid is rejected.
					amazonPrice = Double.parseDouble(keyword.getString("price"));
					if (amazonPrice >= minimumPrice) {
						String keywords = amazonKeywords;
						amazonKeywords = null;
						return keywords;
					} else {
						// A bid below the minimum is dropped too, so the next request can replace it.
						amazonKeywords = null;
						return null;
					}
				}
			}
			
			controller.logCriticalError("No keyword match in amazonprices: " + amazonKeywords, null); 
			// A bid whose price point matches no entry is dropped, so a new one can be requested.
			amazonKeywords = null;
		} catch(Throwable e) {
			// If an exception is thrown, for example from a non-numeric price, the stored keywords
			// are left in place.
			controller.logCriticalError("exception findAmazonPrice", e);
		}
		
		return null;
	}
	
	@Override
	public boolean shouldCheckNetID() {
		return false;
	}
	
}

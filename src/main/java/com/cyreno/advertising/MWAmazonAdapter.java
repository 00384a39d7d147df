/*
 * Wraps Amazon's DTB SDK as an ad network adapter for interstitials and banners. adapterInit reads
 * the app and slot IDs and a keyword-to-price table; startNet registers the SDK once per process
 * through a controller flag. For interstitials, request asks for a bid, maps the returned price
 * point to a price using the table, and only then fetches the interstitial, whose listener
 * callbacks report load, failure, close and click. For banners, getBanner reuses the bid info and
 * price held by the controller's amazonBidderAdapter, and the same listener methods report to the
 * active tier instead.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.SDKUtilities;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Adapter for Amazon interstitial and banner ads

public class MWAmazonAdapter extends MWAdNetAdapter implements
        DTBAdInterstitialListener,
        DTBAdBannerListener
{
	private String amazonApp;
	private String amazonSlot;
	/**
	 * Boxed; isAdReady checks interstitialAd first, so it does not read this while interstitialAd
	 * is null.
	 */
	Boolean adReady;
	private JSONArray amazonKeywordsPrices;
	private String amazonKeywords;
	private String bidInfo;
	private String amznSlots;
	/**
	 * A value of 0 means no price was found for the current bid.
	 */
	private double amazonPrice;
	/**
	 * Static, shared by all Amazon sources: it holds the first configured app ID, and later
	 * sources are compared against it.
	 */
	protected static String amAppID;
	DTBAdInterstitial interstitialAd;
	int bannerErrors;
	/**
	 * bannerView holds a loaded banner not yet handed out; displayView holds the one on screen.
	 */
	DTBAdView bannerView, displayView;


	/**
	 * Expects an "amazonprice" array of objects with "keyword" and "price". If the array is
	 * missing, the table is simply left null. An entry without either key makes org.json's
	 * getString throw, which drops the whole table and marks the adapter unusable.
	 */
	public void loadAmazonPrices(JSONObject json)
	{
		try {
			amazonKeywordsPrices = json.getJSONArray("amazonprice");
		} catch (Throwable e1) {
			amazonKeywordsPrices = null;
		}
		if ( amazonKeywordsPrices == null )
			return;
		try {
			for (int i = 0; i < amazonKeywordsPrices.length(); i++) {
				JSONObject jprice = amazonKeywordsPrices.getJSONObject(i);
				if (jprice.getString("keyword") == null || jprice.getString("price") == null) {
					amazonKeywordsPrices = null;
					unusable = true;
					controller.logConfigError("amazonprice invalid");
					break;
				}
			}
		}
		catch (Throwable e1) {
			amazonKeywordsPrices = null;
			unusable = true;
			controller.logConfigError("amazonprice error");
		}
	}

	public void adapterInit(JSONObject json)
	{
		netName = "Amazon";
		try {
			// A missing key throws and leaves the field null, which the checks below report.
			amazonApp = json.getString("amazonapp");
			amazonSlot = json.getString("amazonslot");
		} catch (Throwable e) {
		}
		tdPlacementID = amazonSlot;
		if ( amazonApp == null ) {
			controller.logConfigError("Missing amazonapp: " + sourceName);
			unusable = true;
			return;
		}
		if ( amazonSlot == null ) {
			controller.logConfigError("Missing amazonslot: " + sourceName);
			unusable = true;
			return;
		}

		// API levels below 19 make the adapter unusable and clear the controller's Amazon flag.
		if ( Build.VERSION.SDK_INT < 19 ) {
			unusable = true;
			amazonConfigured = false;
			return;
		}

		adReady = false;
		bannerErrors = 0;
		loadAmazonPrices(json);
		checkUnity();
		if (amAppID == null)
			amAppID = amazonApp;
		else if (!amAppID.equals(amazonApp))
			controller.logConfigError("amazonapp mismatch on source: " + sourceName);
	}

	public String getSDKVersion()
	{
		return AdRegistration.getVersion();
	}

	public boolean startNet()
	{
		// Banner sources skip SDK registration here.
		if ( banners )
			return true;

		if (!MWAdNetController.AmazonInitialised) {
			try {
				AdRegistration.getInstance(amazonApp, activity);
				// Under GDPR, consent is passed to the SDK as an explicit yes or no.
				if ( controller.subjectToGDPR ) {
					AdRegistration.setCMPFlavor( AdRegistration.CMPFlavor.MOPUB_CMP );
					if ( controller.consentObtained )
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
					else
						AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
				}
				MWAdNetController.AmazonInitialised = true;
			} catch (Throwable e) {
				controller.logCriticalError("Error initializing Amazon", e);
				if ((e instanceof NoClassDefFoundError || e instanceof ClassNotFoundException) && !controller.noSupportAlert && AdControl2.BuildType != 1) {
					controller.errorAlert("Missing DTBAndroidSDK dependency");
				}
				return false;
			}
		}
		return true;
	}

	public double getRealPrice()
	{
		return amazonPrice;
	}

	/**
	 * In test mode a price is reported even when no ad is ready. If no table price was found, the
	 * superclass price is used.
	 */
	public double getAdPrice()
	{
		if ( !isAdReady() && !controller.testMode )
			return 0;
		log("getAdPrice amazonPrice="+amazonPrice);
		if ( amazonPrice == 0 )
			return super.getAdPrice();
		return amazonPrice;
	}

	public String getAdResponseInfo()
	{
		String info = "";

		if ( amazonPrice > 0 )
			info = info + "\nAmazon bid: "+amazonPrice;
		else
			info = info + "\nAmazon bid: No bid";
		return info;
	}

	public void addInfoToEvent(HashMap<String,Object> h)
	{
		if ( amazonPrice > 0 )
			h.put("price",String.valueOf(amazonPrice));
	}

	public boolean isAdReady()
	{

		if (interstitialAd == null)
			return false;

		return adReady;
	}

	/**
	 * Only starts the asynchronous bid. Readiness comes later through onAdLoaded or onAdFailed.
	 */
	public boolean request()
	{
		adReady = false;
		requestAmazonBid();
		return true;
	}

	/**
	 * For a banner, this records the response time, notifies the tier, and then asks the
	 * controller for a new bid. For an interstitial, the ad is marked ready before requestSuccess
	 * runs.
	 */
	public void onAdLoaded(View view) {
		if ( banners ) {
			responseTime = System.currentTimeMillis() - requestStartTime;
			if ( activeTier != null )
				activeTier.bannerLoaded(this);
			controller.requestAmazonBid();
		}
		else {
			adReady = true;
			requestSuccess();
		}
	}

	public void onAdFailed(View view) {
		if ( banners ) {
			responseTime = System.currentTimeMillis() - requestStartTime;
			// With attempts at 2, the third banner failure disables the adapter.
			if (++bannerErrors > attempts)
				disableAdapter();
			if (activeTier != null)
				activeTier.bannerLoadFailed( this);
		}
		else {
			interstitialAd = null;
			requestError();
		}
	}

	public void onAdOpen(View view) {}
	public void onAdClosed(View view) {
		if ( banners )
			return;
		adDismissed();}

	public void onAdLeftApplication(View view) {}

	public void onImpressionFired(View view) {}

	/**
	 * Only the first banner click is sent as an event; interstitial clicks are reported every
	 * time.
	 */
	public void onAdClicked(View view) {
		if ( banners ) {
			if ( !clicked )
				controller.addSWClickEvent("banner",this);
			clicked = true;
			return;
		}
		reportClick();
	}

	public boolean display()
	{
		if ( !isAdReady() )
			return false;
		controller.setNoStartStop();
		controller.silenceForDSP(netName,null);
		interstitialAd.show();
		// Cleared so the same interstitial is not shown twice.
		adReady = false;
		return true;
	}

	/**
	 * Matches amznSlots against the table keywords, ignoring case; the first match with a price
	 * wins. With a keyword "x" priced "1.5", amznSlots "X" gives 1.5. With no match, amazonPrice
	 * stays 0.
	 */
	private void findAmazonPrice()
	{
		if ( amazonKeywordsPrices == null )
			return;
		try {
			for ( int i=0; i< amazonKeywordsPrices.length(); i++) {
				JSONObject jprice = amazonKeywordsPrices.getJSONObject(i);
				String keyword = jprice.getString("keyword");
				if ( keyword != null && keyword.equalsIgnoreCase(amznSlots))
				{
					String sprice = jprice.getString("price");
					if ( sprice != null) {
						amazonPrice = Double.parseDouble(sprice);
						break;
					}
				}
			}
		}
		catch (Throwable tr) {
			controller.logCriticalError("exception findAmazonPrice",tr);
		}
	}

	private void setupAd()
	{
		interstitialAd = new DTBAdInterstitial(activity, this);
		interstitialAd.fetchAd(bidInfo);
	}

	private void requestAmazonBid()
	{
		try {
			amazonKeywords = null;
			// The price and interstitial are reset first, so a failed or unpriced bid leaves the adapter
			// reporting not ready with price 0.
			amazonPrice = 0;
			interstitialAd = null;

			DTBAdRequest adLoader = new DTBAdRequest();
			String privString = controller.getCCPAPrivacyString();

			// The privacy string is attached only when it is exactly 4 characters long.
			if ( privString != null && privString.length() == 4 )
				try {
					adLoader.putCustomTarget("us_privacy", privString);
				}
				catch (Throwable tr) {
					System.out.println(tr.getMessage());
				}
			adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
			adLoader.loadAd(new DTBAdCallback() {
				@Override
				public void onFailure(AdError adError) {
					log("requestAmazonBid error: " + adError.getMessage());
					requestError();
				}

				@Override
				public void onSuccess(DTBAdResponse dtbAdResponse) {
					try {
						amazonKeywords = dtbAdResponse.getMoPubKeywords();
						amznSlots = SDKUtilities.getPricePoint(dtbAdResponse);
						log("amznSlots="+amznSlots);
						findAmazonPrice();
						// An unpriced bid is reported as an error, and no interstitial is fetched.
						if (amazonPrice == 0) {
							log("unable to find Amazon price");
							requestError();
							return;
						}
						bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
						// The fetch result arrives through onAdLoaded or onAdFailed.
						setupAd();
					}
					catch (Throwable tr) {
						tr.printStackTrace();
					}
				}
			});
		}
		catch (Throwable tr) {
			tr.printStackTrace();
		}

	}

	public boolean supportsBanners()
	{
		return true;
	}

	public boolean supportsBidder()
	{
		return true;
	}

	/**
	 * Uses the system display density: at density 2.0, 320 dp gives 640 px.
	 */
	public int dpToPx(int dp) {
		float densityPixel = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * densityPixel);
	}

	/**
	 * Relies on the controller's amazonBidderAdapter for bid info and price. It returns false when
	 * the controller has no keywords for priceFloor or no bid info. The view is 728x90 dp on
	 * tablets and 320x50 dp otherwise.
	 */
	public boolean getBanner(Activity activity)
	{
		try {
			log("getBanner");
			amazonPrice = 0;
			try {
				if ( Looper.getMainLooper().getThread() != Thread.currentThread() )
					controller.logCriticalError("getBanner should be called on main thread",null);
			}
			catch (Throwable tr) {}

			controller.requestAmazonBid();
			if (controller.getAmazonKeywords(priceFloor) == null)
				return false;
			bidInfo = controller.amazonBidderAdapter.bidInfo;
			if ( bidInfo == null )
				return false;
			amazonPrice = controller.amazonBidderAdapter.amazonPrice;
			requestStartTime =System.currentTimeMillis();
			bannerView = new DTBAdView(this.activity, (DTBAdBannerListener) this);
			if (MWAdNetController.tablet)
				bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90)));
			else
				bannerView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
			bannerView.fetchAd(bidInfo);
			return true;
		}
		catch (Throwable tr) {
			tr.printStackTrace();
			return false;
		}
	}

	/**
	 * Moves the loaded banner into displayView and clears bannerView, so clearBanner later removes
	 * the banner that is on screen.
	 */
	public View getBannerView()
	{
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	/**
	 * Detaches the shown banner, records the dismiss time and reports the display event. It does
	 * nothing if no banner is on screen.
	 */
	public void clearBanner()
	{

		try {
			log("clearBanner");
			if ( displayView != null ) {
				ViewGroup parentViewGroup = (ViewGroup) displayView.getParent();
				if (parentViewGroup != null) {
					parentViewGroup.removeView(displayView);
				}
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		}
		catch (Throwable tr) {
			tr.printStackTrace();
			bannerView = null;
		}
	}
}

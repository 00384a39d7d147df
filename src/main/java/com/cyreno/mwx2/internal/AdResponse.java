/*
 * Declares the accessors and mutators of one ad request result: the raw response, creative and
 * tracking URLs, ad type and network flags, rewarded currency, an exception and error code, and
 * viewability, fail-URL and timeout settings. AdRequestHandler.onPostExecute passes a response to
 * processResponse when getErrorCode returns null and to processError otherwise, so a non-null
 * error code is what marks a failure.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

/**
 * Wrapper for the response to an ad request.
 */
public interface AdResponse {
	
	/*
	 * 
	 *  ________________/ ACCESSORS \________________ 
	 * 
	*/
	public String getPlacement();
	
	public boolean getPrecacheRequired();
	
	public boolean getVASTVideoPlayer();
	
	public boolean isVungleAd();

	public String getRewardedCurrencyType();

	public String getRewardedCurrencyAmount();
	
	public String getUrl();
	
	public String getClickTrackingUrl();
	
	public String getImpressionTrackingUrl();
	
	public String getResponse();
	
	public Throwable getException();
	
	public MWXErrorCode getErrorCode();
	
	public String getAdType();

	public String getCreativeId();
	
	/*
	 * 
	 *  ________________/ MUTATORS \________________ 
	 * 
	*/

	public void setPrecacheRequired(boolean precacheRequired);

	public void setVASTVideoPlayer(boolean VASTVideoPlayer);

	public void setUnityAd(boolean unityAd);
	
	public void setVungleAd(boolean vungleAd);
	
	public boolean isUnityAd();
	
	/**
	 * Takes one string while the currency type and amount are read back separately; how it maps
	 * onto getRewardedCurrencyType and getRewardedCurrencyAmount is left to the implementation.
	 */
	public void setRewardedCurrencyData(String rewardData);
	
	public void setUrl(String urlString);

	public void setClickTrackingUrl(String clickTrackingUrl);

	public void setImpressionTrackingUrl(String impressionTrackingUrl);
	
	public void setResponse(String string);
	
	public void setException(Throwable e);
	
	public void setErrorCode(MWXErrorCode errorCode);
	
	public void setAdType(String adType);

	public void setCreativeId(String creativeId);
	
	public void setOMVendorValues(String payload);
	
	public void setOMEnabled(boolean omEnabled);
	
	public boolean isOMEnabled();
	
	public String getOMVendorValues();
	
	public boolean isGoogleAd();
	
	public void setGoogleAd(boolean isGoogleAd);
	
	public boolean isFANAd();
	
	public void setFANAd(boolean isFANAd);
	
	public void setCustomData(String customData);

	public void setMWX2EnableOMViewability(String string);

	public void setMWX2OMVendorValues(String string);

	public void setMWXNativeBrowserClick(String string);

	public void setMWX2FailUrl(String string);
	
	public String getMWX2FailUrl();

	public void setMWX2TrackerUrl(String string);

	/**
	 * The timeout arrives as a string together with an ad type, but getMWX2AdTimeout returns a
	 * long, so the conversion and any use of the ad type belong to the implementation.
	 */
	public void setMWX2AdTimeout(String adTimeout, MWXContextualParamsUtil.AdType adType);

	public String getMWXNativeBrowserClick();

	public String getMWX2TrackerUrl();

	public long getMWX2AdTimeout();

	public boolean getMWX2EnableOMViewability();

	public String getMWX2OMVendorValues();

}

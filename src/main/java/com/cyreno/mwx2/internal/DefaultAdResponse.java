/*
 * Mutable holder for one ad response, filled through setters from parsed headers, as
 * Banner.loadAdPayload does, and read back by the ad classes. Most setters store their value as
 * given; a few normalize it: the timeout is parsed with unit conversion and defaults, the native
 * browser click flag defaults to "0", rewarded currency and placement are pulled from JSON, and
 * the OM flag comes from "1". setOMEnabled and setMWX2EnableOMViewability write the same flag, and
 * turning it on asks MWX2OMManager to download its script. Both OM vendor setter pairs share one
 * field.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DefaultAdResponse implements AdResponse {

    /**
     * Defaults in milliseconds: 55 s for non-banner ads and 25 s for banners.
     */
    private static final long DEFAULT_AD_TIMEOUT = 55000;
    private static final long DEFAULT_AD_TIMEOUT_BANNER = 25000;

    private MWXErrorCode errorCode;
    private Throwable exception;
    private String response;
    private String url;
    private String clickTrackingUrl;
    private String impressionTrackingUrl;
    private String mwx2TrackerUrl;
    private String mwx2FailUrl;
    private String mwx2OMVendorValues;
    /**
     * Always in milliseconds once setMWX2AdTimeout has run; it stays 0 until then.
     */
    private long mwx2AdTimeout;
    private String adType;

    private String creativeId;
    private String rewardedCurrencyType;
    /**
     * Set together from the first reward entry by setRewardedCurrencyData.
     */
    private String rewardedCurrencyAmount;
    private String mwxNativeBrowserClick;
    private String placement;
    private boolean fanAd;
    private boolean unityAd;
    private boolean vungleAd;
    private boolean googleAd;
    private boolean rewardedVideo;
    private boolean preCacheRequired;
    private boolean vastVideoPlayer;
    /**
     * The single flag behind isOMEnabled and getMWX2EnableOMViewability.
     */
    private boolean MWX2EnableOMViewability;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public MWXErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(MWXErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMWX2TrackerUrl() {
        return mwx2TrackerUrl;
    }

    @Override
    public void setMWX2TrackerUrl(String mwx2TrackerUrl) {
        this.mwx2TrackerUrl = mwx2TrackerUrl;
    }

    @Override
    public String getMWX2FailUrl() {
        return mwx2FailUrl;
    }

    @Override
    public void setMWX2FailUrl(String mwx2FailUrl) {
        this.mwx2FailUrl = mwx2FailUrl;
    }

    @Override
    public long getMWX2AdTimeout() {
        return mwx2AdTimeout;
    }


    @Override
    public void setMWX2AdTimeout(String adTimeoutInput, MWXContextualParamsUtil.AdType adType) {
        try {
            // Values from 1 to 999 are read as seconds, so "30" becomes 30000; 1000 and above are
            // kept as milliseconds, so "5000" stays 5000; zero, negatives, "" and non-numbers fall
            // back to the default for the ad type.
            mwx2AdTimeout = Long.parseLong(adTimeoutInput);
            if ((mwx2AdTimeout > 0) && (mwx2AdTimeout < 1000)) {
                mwx2AdTimeout *= 1000;
            } else
            if (mwx2AdTimeout <= 0 ) {
                if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER)
                    mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
                else
                    mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
            }
        } catch (NumberFormatException ignore) {
            if (adType == MWXContextualParamsUtil.AdType.MWX_BANNER)
                mwx2AdTimeout = DEFAULT_AD_TIMEOUT_BANNER;
            else
                mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
        }
    }

    @Override
    public String getAdType() {
        return adType;
    }

    @Override
    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public boolean getPrecacheRequired() {
        return preCacheRequired;
    }

    public void setPrecacheRequired(boolean preCacheRequired) {
        this.preCacheRequired = preCacheRequired;
    }

    @Override
    public boolean getVASTVideoPlayer() {
        return vastVideoPlayer;
    }

    public void setVASTVideoPlayer(boolean vastVideoPlayer) {
        this.vastVideoPlayer = vastVideoPlayer;
    }

    @Override
    public boolean isFANAd() {
        return fanAd;
    }

    @Override
    public void setFANAd(boolean fanAd) {
        this.fanAd = fanAd;
    }

    @Override
    public boolean isUnityAd() {
        return unityAd;
    }

    @Override
    public void setUnityAd(boolean unityAd) {
        this.unityAd = unityAd;
    }

    @Override
    public boolean isVungleAd() {
        return vungleAd;
    }

    @Override
    public void setVungleAd(boolean vungleAd) {
        this.vungleAd = vungleAd;
    }

    @Override
    public boolean isGoogleAd() {
        return googleAd;
    }

    @Override
    public void setGoogleAd(boolean googleAd) {
        this.googleAd = googleAd;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    public void setRewardedVideo(boolean rewardedVideo) {
        this.rewardedVideo = rewardedVideo;
    }

    @Override
    public boolean isOMEnabled() {
        return MWX2EnableOMViewability;
    }

    @Override
    public void setOMEnabled(boolean omEnabled) {
        // Converted to "1" or "0" so that both routes go through one parser, including the script
        // download.
        setMWX2EnableOMViewability(omEnabled ? "1" : "0");
    }

    @Override
    public String getOMVendorValues() {
        return mwx2OMVendorValues;
    }

    @Override
    public void setOMVendorValues(String omVendorValues) {
        this.mwx2OMVendorValues = omVendorValues;
    }

    @Override
    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public void setRewardedCurrencyData(String rewardedCurrencyData) {
        // Null or empty input leaves earlier values unchanged. Only rewards[0] is read, and if
        // "amount" is missing the name has already been stored while the amount keeps its old
        // value.
        if (rewardedCurrencyData != null && !rewardedCurrencyData.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(rewardedCurrencyData);
                JSONArray jsonArr = jsonObj.getJSONArray("rewards");
                jsonObj = jsonArr.getJSONObject(0);
                rewardedCurrencyType = jsonObj.getString("name");
                rewardedCurrencyAmount = jsonObj.getString("amount");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public String getRewardedCurrencyType() {
        return rewardedCurrencyType;
    }

    @Override
    public String getRewardedCurrencyAmount() {
        return rewardedCurrencyAmount;
    }

    @Override
    public void setMWXNativeBrowserClick(String mwxNativeBrowserClick) {
        // Null or empty input becomes "0", so the getter never returns those for a set value.
        this.mwxNativeBrowserClick = ((mwxNativeBrowserClick == null) || mwxNativeBrowserClick.isEmpty()) ? "0" : mwxNativeBrowserClick;
    }

    @Override
    public String getMWXNativeBrowserClick() {
        return mwxNativeBrowserClick;
    }

    @Override
    public void setCustomData(String customData) {

        // Empty data clears the placement, while a parse error or a missing placement_id leaves
        // the previous placement in place.
        if (customData == null || customData.length() == 0) {
            placement = null;
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(customData);
            placement = jsonObject.getString("placement_id");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public void setMWX2EnableOMViewability(String mwx2EnableOMViewability) {
        // Reset first, so null input or an exception leaves the flag false; only "1" turns it on,
        // and each time it does, the download is requested again.
        MWX2EnableOMViewability = false;

        try {
            if (mwx2EnableOMViewability != null) {
                MWX2EnableOMViewability = mwx2EnableOMViewability.equalsIgnoreCase("1");
                if (MWX2EnableOMViewability) {
                    MWX2OMManager.downloadJavascript();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean getMWX2EnableOMViewability() {
        return MWX2EnableOMViewability;
    }

    @Override
    public void setMWX2OMVendorValues(String mwx2OMVendorValues) {
        // Shares its field with setOMVendorValues, so whichever setter runs last wins.
        this.mwx2OMVendorValues = mwx2OMVendorValues;
    }

    @Override
    public String getMWX2OMVendorValues() {
        return mwx2OMVendorValues;
    }
}

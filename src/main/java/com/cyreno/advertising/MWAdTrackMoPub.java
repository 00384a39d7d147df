/*
 * Keeps a static map, keyed by ad unit ID, of bid details pulled from ad response tracking URLs,
 * but only while TrackMoPub is set. trackResponse takes the ad unit from the click-tracking URL,
 * works out the ad type, parses the URL's query values into an MWMoPubAdInfo and stores it.
 * getResponse hands each entry out once and removes it. The map is created on the first tracked
 * response.
 */
package com.cyreno.advertising;

import com.cyreno.mwx2.internal.AdResponse;

import java.net.URLDecoder;
import java.util.HashMap;

public class MWAdTrackMoPub {
    private static HashMap<String, MWMoPubAdInfo> info;
    public static boolean TrackMoPub;

    public MWAdTrackMoPub() {
    }

    /**
     * Responses without an ad_unit_id value in the click-tracking URL are ignored. Exceptions are
     * printed rather than thrown.
     */
    public static void trackResponse(AdResponse response) {
        try {
            if(!TrackMoPub) {
                return;
            }

            if (response == null) {
                return;
            }
            String adUnit = null;
            if (response.getClickTrackingUrl() != null)
                adUnit = getValue(response.getClickTrackingUrl(), "ad_unit_id");
            if (adUnit == null) {
                return;
            }

            MWMoPubAdInfo adInfo = new MWMoPubAdInfo(adUnit);

            String adResponse = response.getResponse();
            // VAST markup, raw or HTML-escaped, or the video-player flag marks the ad as "vast";
            // otherwise the response's own ad type is used.
            if (adResponse != null && (adResponse.indexOf("<VAST") != -1 || adResponse.indexOf("&lt;VAST") != -1)) {
                adInfo.adType = "vast";
            }
            if (response.getVASTVideoPlayer()) {
                adInfo.adType = "vast";
            }
            if (info == null)
                info = new HashMap<String, MWMoPubAdInfo>();

            if (adInfo.adType == null)
                adInfo.adType = response.getAdType();
            String url = response.getClickTrackingUrl();
            if (url == null)
                url = response.getImpressionTrackingUrl();
            if (url != null) {
                parse(url, adInfo);
            }

            // A later response for the same ad unit replaces the earlier entry.
            info.put(adInfo.adUnit, adInfo);
        }
        catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Finds the first "name=" and returns the text after it, up to the next "&" or the end of the
     * string. For "a?ad_unit_id=abc&x=1" and "ad_unit_id", siz is 11 and the result is "abc". It
     * returns null when the key is absent.
     */
    public static String getValue(String url, String name) {

        int siz = name.length()+1;
        int i2;
        String value;
        int i1 = url.indexOf(name+"=");
        if ( i1 < 0 )
            return null;
        i2 = url.indexOf("&", i1);
        if ( i2 < 0 )
        {
            value = url.substring(i1+siz);
            return value;
        }
        value = url.substring(i1+siz, i2);
        return value;
    }

    public static void parse(String url, MWMoPubAdInfo info) {
        try {
            // The whole URL is decoded first, so the values read below are already decoded.
            String sdecoded = URLDecoder.decode(url, "UTF-8");

            info.adDomain = MWAdTrackMoPub.getValue(sdecoded, "ad_domain");
            info.bidderName = MWAdTrackMoPub.getValue(sdecoded, "bidder_name");
            info.bidPrice = MWAdTrackMoPub.getValue(sdecoded, "bid_price");
            info.chargePrice = MWAdTrackMoPub.getValue(sdecoded, "charge_price");
            info.createiveID = getValue(sdecoded, "creative_id");
            // Prices longer than 15 characters are dropped to null. An exception leaves the fields
            // set so far in place.
            if ( info.bidPrice != null && info.bidPrice.length() > 15 )
                info.bidPrice = null;
            if ( info.chargePrice != null && info.chargePrice.length() > 15 )
                info.chargePrice = null;
        } catch (Throwable tr) {}
    }


    /**
     * A one-shot read: a found entry is removed before it is returned, so a second call for the
     * same unit returns null.
     */
    public static MWMoPubAdInfo getResponse(String adUnit) {
        try {
            if ( info == null )
                return null;
            MWMoPubAdInfo adInfo = info.get(adUnit);
            if ( adInfo != null ) {
                deleteResponse(adUnit);
                return adInfo;
            }
        }
        catch (Throwable tr)
        {}
        return null;
    }

    public static void deleteResponse(String adUnit) {
        try {
            if ( info == null )
                return;
            info.remove(adUnit);
        }
        catch (Throwable tr)
        {}
    }
}

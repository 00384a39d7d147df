/*
 * Sends ad requests over HTTP and turns the server's reply into a DefaultAdResponse. httpGet
 * fetches a URL with the request's user agent. httpPost gathers device, audio, network, consent
 * and per-ad-type history values into a JSON body, adds bidder entries and posts it. Both check
 * the X-Adtype header and status first, then pass a usable connection to processResponse, which
 * copies tracking headers and the body into the response. The ad type fixed at construction
 * decides whether a POST only reports data (NONE) or expects an ad back, and setBidderInfo must
 * run before httpPost for its entries to be sent.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AdRequestHandler whose ad type, set once in the constructor, switches httpPost between
 * report-only and ad-fetching behaviour, and also keys the per-ad-type history values it sends and
 * records.
 */
public class DefaultRequestHandler extends AdRequestHandler
{
    /**
     * Optional extra top-level POST fields, null meaning none; each entry's name becomes a JSON
     * key holding its values, so a later entry with the same name replaces an earlier one.
     */
    private ArrayList<MWXBidderInfo> bidderInfo;
    private MWXContextualParamsUtil.AdType adType;
    
    public DefaultRequestHandler(AdRequestUrlBuilder urlBuilder, AdResponseHandler responseHandler, MWXContextualParamsUtil.AdType adType) {
        super(urlBuilder, responseHandler);
        this.adType = adType;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy; it is read only when httpPost
     * builds its body, so it must be set before that call.
     */
    public void setBidderInfo(ArrayList<MWXBidderInfo> bidderInfo) {
        this.bidderInfo = bidderInfo;
    }

    /**
     * Failures while opening or reading the connection become INTERNAL_ERROR with the exception
     * attached; any status other than 204 goes on to processResponse, which maps non-200 codes to
     * SERVER_ERROR.
     */
    public AdResponse httpGet(RequestData data, String url)
    {
        DefaultAdResponse rawResponse = new DefaultAdResponse();
        HttpURLConnection urlConnection = null;
        try
        {
            rawResponse.setUrl(url);
            urlConnection = HttpUtil.getHttpUrlConnection(url, data.getUserAgent());
            // Reading a header makes HttpURLConnection send the request if it has not already, so
            // the status and headers are available from here on.
            String mimeType = urlConnection.getHeaderField("X-Adtype");
            // An X-Adtype of "clear" or a 204 status means no ad, whatever the body holds, so the
            // body is never read.
            if ((mimeType != null && mimeType.equals("clear")) || urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                rawResponse.setErrorCode(MWXErrorCode.NO_FILL);
                return rawResponse;
            }else {
                // rewarded video
                if (mimeType != null && mimeType.equals("rewarded_video")) {
                    rawResponse.setRewardedVideo(true);
                }

                // The header value is passed on so processResponse can record it as the response's
                // ad type.
                return processResponse(urlConnection, rawResponse, mimeType);
            }
        }
        catch(Exception e)
        {
            rawResponse.setException(e);
            rawResponse.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
            return rawResponse;
        }
        finally
        {
            // Runs after processResponse has already read the body, so disconnecting here does not
            // cut off the returned data.
            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sends device and context data as a JSON body. With AdType.NONE it only reports the data and
     * returns null once the request has been sent. Any Throwable is caught, and the connection is
     * disconnected with its own errors ignored.
     */
    public AdResponse httpPost(RequestData data, String url)
    {
        DefaultAdResponse rawResponse = new DefaultAdResponse();
        HttpURLConnection urlConnection = null;
        try
        {
            // With NONE no response is consumed by the caller, so the url is left unset.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                rawResponse.setUrl(url);
            }

            // Lists the language codes of the system-wide locale list in preference order,
            // lowercased; for example en-US followed by de-DE gives ["en","de"].
            JSONArray jsonLangArray =  new JSONArray();
            LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            for (int i = 0; i < localeListCompat.size(); i++) {
                Locale locale = localeListCompat.get(i);
                jsonLangArray.put(locale.getLanguage().toLowerCase());
            }

            Context context = data.getContext();

            // Request extension parameters.
            JSONObject extJson = new JSONObject();
            extJson.put("apilevel", Build.VERSION.SDK_INT);
            extJson.put("devicename", Build.MODEL);
            extJson.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
            extJson.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
            extJson.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
            extJson.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
            extJson.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
            extJson.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
            extJson.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));
            extJson.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
            extJson.put("fmwname", MWXContextualParamsUtil.isUnity() ? "unity" : "native");

            // Click count, last click and impression depth are looked up per ad type, so they are
            // only sent when there is a real ad type.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                extJson.put("clickrate", MWXContextualParamsUtil.getClickCount(adType));
                extJson.put("lastclick", MWXContextualParamsUtil.getLastClicked(adType));
                extJson.put("impdepth", MWXContextualParamsUtil.getImpDepth(adType ));
            }

            extJson.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));
            extJson.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbMode(context));
            extJson.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
            extJson.put("inputlanguage", jsonLangArray);

            // String and array fields below are sent only when non-empty, so an absent key stands
            // for an unknown value rather than an empty one.
            String radioType = MWXContextualParamsUtil.radio(context);
            if (radioType != null && radioType.length() > 0) {
                extJson.put("radio", radioType);
            }

            String networkType = MWXContextualParamsUtil.networkType(context);
            if (networkType != null && networkType.length() > 0) {
                extJson.put("networktype", networkType);
            }

            String lastDomain = MWXContextualParamsUtil.lastDomain(adType);
            if (lastDomain != null && lastDomain.length() > 0) {
                extJson.put("lastdomain", lastDomain);
            }

            // -1 is the helper's marker for no recorded value, so the key is left out in that
            // case.
            int lastSkip = MWXContextualParamsUtil.lastSkip();
            if (lastSkip != -1) {
                extJson.put("lastskip", lastSkip);
            }

            int vastClickType = MWXContextualParamsUtil.lastVastClickType();
            if (vastClickType != -1) {
                extJson.put("lastclicktype", vastClickType);
            }

            JSONArray audioOutputArray = MWXContextualParamsUtil.getAudioOutputs(context);
            if (audioOutputArray != null && audioOutputArray.length() > 0) {
                extJson.put("audiooutputs", audioOutputArray);
            }

            JSONArray audioOutputTypeArray = MWXContextualParamsUtil.getAudioOutputTypes(context);
            if (audioOutputTypeArray != null && audioOutputTypeArray.length() > 0) {
                extJson.put("audiooutputtypes", audioOutputTypeArray);
            }

            JSONArray audioInputTypeArray = MWXContextualParamsUtil.getAudioInputTypes(context);
            if (audioInputTypeArray != null && audioInputTypeArray.length() > 0) {
                extJson.put("audioinputtypes", audioInputTypeArray);
            }

            // Request parameters.
            JSONObject postParams = new JSONObject();
            postParams.put("osver", Build.VERSION.RELEASE);
            // The offset is taken at the current instant, so daylight saving is included. For
            // example UTC+5:30 gives 19800000 ms, which becomes "+330", and UTC-3 gives -10800000
            // ms, which becomes "-180". A zero offset is sent as "+0".
            int utcOffsetMillis = TimeZone.getDefault().getOffset((new Date()).getTime());
            int utcOffsetMinutes = Math.abs(utcOffsetMillis / 60000);
            postParams.put("utcoffset", (utcOffsetMillis >= 0 ? "+" : "-") + utcOffsetMinutes);

            // Consent strings are read from the global MWXSettings at send time and are left out
            // entirely when null.
            if (MWXSettings.tcfString != null) {
                postParams.put("tcfstring", MWXSettings.tcfString);
            }

            if (MWXSettings.addConsentString != null) {
                postParams.put("addtl_consent", MWXSettings.addConsentString);
            }

            postParams.put("ext", extJson);

            // Bidder entries are top-level keys, added after ext, so a bidder name equal to an
            // existing key replaces that key's value.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                if (bidderInfo != null) {
                    for (MWXBidderInfo item: bidderInfo) {
                        postParams.put(item.name, item.values);
                    }
                }
            }

            // Wrapping the connection with FirebasePerfUrlConnection.instrument lets Firebase
            // Performance Monitoring record this request.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            // setDoOutput must be true before getOutputStream is called, or the connection refuses
            // to provide a body stream.
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            byte[] output = postParams.toString().getBytes("utf-8");
            os.write(output, 0, output.length);

            // Asking for the status completes the request; the code is read once here and reused
            // for every check below.
            int responseCode = urlConnection.getResponseCode();

            // without an ad type the response is not processed
            if (adType == MWXContextualParamsUtil.AdType.NONE) {
                return null;
            }

            String mimeType = urlConnection.getHeaderField("X-Adtype");
            // Same no-fill rule as httpGet, but here any other non-200 status is logged and
            // returned as SERVER_ERROR before processResponse sees it.
            if ((mimeType != null && mimeType.equals("clear")) || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                rawResponse.setErrorCode(MWXErrorCode.NO_FILL);
                return rawResponse;
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("MWX2", "http response code =" + responseCode);
                rawResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
                return rawResponse;
            } else {
                // rewarded video
                if (mimeType != null && mimeType.equals("rewarded_video")) {
                    rawResponse.setRewardedVideo(true);
                }
                return processResponse(urlConnection, rawResponse, mimeType);
            }
        }
        catch(Throwable e)
        {
            // Catches Errors as well as exceptions. With a real ad type the failure becomes
            // SERVER_ERROR; with NONE the response is returned with no error code, so a failed
            // report yields an empty object instead of null.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                rawResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
            e.printStackTrace();
        }
        finally
        {
            if(urlConnection != null)
            {
                // Errors from disconnecting are swallowed so they cannot replace the result
                // already chosen above.
                try {
                    urlConnection.disconnect();
                }catch (Throwable t) {
                }
            }
        }

        return rawResponse;
    }

    /**
     * Reads the tracking headers and the body of a 200 response into rawResponse. A non-200 code
     * sets SERVER_ERROR; a 200 with no response handler leaves rawResponse untouched. A failure
     * partway, such as a dropped connection, sets SERVER_ERROR.
     */
    private DefaultAdResponse processResponse(HttpURLConnection urlConnection, DefaultAdResponse rawResponse, String mimeType) {
        BufferedInputStream bufferedInputStream = null;
        try
        {
            // Headers and body are read only for a 200 status when the inherited response handler
            // exists; a 200 with no handler falls through with nothing changed.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && getResponseHandler() != null) {
                String clickTrackingUrl = urlConnection.getHeaderField("X-Clickthrough");
                String impTrackerUrl = urlConnection.getHeaderField("X-Imptracker");
                String mwx2TrackerUrl = urlConnection.getHeaderField("X-MWX-Tracker");
                String mwx2FailUrl = urlConnection.getHeaderField("X-Failurl");
                String mwx2AdTimeout = urlConnection.getHeaderField("X-AdTimeout");
                String precacheRequired = urlConnection.getHeaderField("X-Precacherequired");
                String vastVideoPlayer = urlConnection.getHeaderField("X-Vastvideoplayer");
                String customEventClassName = urlConnection.getHeaderField("X-Custom-Event-Class-Name");
                String customData = urlConnection.getHeaderField("X-Custom-Event-Class-Data");
                String creativeId = urlConnection.getHeaderField("X-CreativeId");
                String rewardedCurrencyData = urlConnection.getHeaderField("x-rewarded-currencies");
                String nativeBrowserClick = urlConnection.getHeaderField("MWX-Native-Browser-Click");
                String enableOMViewability = urlConnection.getHeaderField("X-MWX-Enable-Om-Viewability");
                String omVendorValues = urlConnection.getHeaderField("X-MWX-Om-Vendor-Values");

                // Network flags come from exact matches on the custom event class header; Facebook
                // accepts either of two class names, and a missing header leaves every flag false.
                boolean isFacebook = false;
                boolean isVungle = false;
                boolean isGoogle = false;
                boolean isUnity = false;
                if (customEventClassName != null) {
                    isFacebook = customEventClassName.equals("com.cyreno.mwx.FacebookInterstitial") || customEventClassName.equals("com.mopub.mobileads.FacebookInterstitial");
                    isUnity = customEventClassName.equals("unity");
                    isVungle = customEventClassName.equals("vungle");
                    isGoogle = customEventClassName.equals("google");
                }

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8092];
                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                // Reads chunks until read returns -1 at end of stream, appending only the bytes
                // each read actually filled.
                for (int i; (i = bufferedInputStream.read(buffer)) != -1;) {
                    if (i > 0) {
                        body.write(buffer, 0, i);
                    }
                }
                // Decoded once, so a multi-byte UTF-8 character split across two reads stays whole.
                StringBuilder stringBuilder = new StringBuilder(body.toString("utf-8"));

                // An empty body means no ad, and no header values are copied in that case. A
                // whitespace-only body is not empty, so it is stored trimmed as an empty string
                // with the headers set.
                if (stringBuilder.toString().isEmpty()) {
                    rawResponse.setErrorCode(MWXErrorCode.NO_FILL);
                }
                else {
                    rawResponse.setResponse(stringBuilder.toString().trim());
                    rawResponse.setClickTrackingUrl(clickTrackingUrl);
                    rawResponse.setImpressionTrackingUrl(impTrackerUrl);
                    rawResponse.setMWX2TrackerUrl(mwx2TrackerUrl);
                    rawResponse.setMWX2FailUrl(mwx2FailUrl);
                    // The timeout header is passed along with the handler's ad type, so
                    // DefaultAdResponse can interpret it for that type.
                    rawResponse.setMWX2AdTimeout(mwx2AdTimeout, adType);
                    rawResponse.setAdType(mimeType);
                    rawResponse.setFANAd(isFacebook);
                    rawResponse.setUnityAd(isUnity);
                    rawResponse.setVungleAd(isVungle);
                    rawResponse.setGoogleAd(isGoogle);
                    rawResponse.setCustomData(customData);
                    rawResponse.setCreativeId(creativeId);
                    rawResponse.setRewardedCurrencyData(rewardedCurrencyData);
                    rawResponse.setMWXNativeBrowserClick(nativeBrowserClick);
                    rawResponse.setMWX2EnableOMViewability(enableOMViewability);
                    rawResponse.setMWX2OMVendorValues(omVendorValues);

                    // Only the exact value "1" turns these flags on; a missing header or any other
                    // value sets them to false.
                    if (precacheRequired != null && precacheRequired.equals("1")) {
                        rawResponse.setPrecacheRequired(true);
                    } else {
                        rawResponse.setPrecacheRequired(false);
                    }
                    if (vastVideoPlayer != null && vastVideoPlayer.equals("1")) {
                        rawResponse.setVASTVideoPlayer(true);
                    } else {
                        rawResponse.setVASTVideoPlayer(false);
                    }

                    // The click-through URL is stored per ad type through MWXContextualParamsUtil,
                    // the same helper httpPost reads lastdomain from. Because this runs only when
                    // an ad body arrives, the stored domain is left as it was on no-fill.
                    MWXContextualParamsUtil.setLastDomain(adType, clickTrackingUrl );
                }
            }
            else if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                rawResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
        }
        catch (Throwable t)
        {
            // The body was not read whole, so the response is an error and not an ad.
            rawResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            t.printStackTrace();
        }
        finally
        {
            // Close failures are only printed, so they never change the error code chosen above.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        // Returns the same object the caller passed in, updated in place, so callers may use
        // either reference.
        return rawResponse;
    }
}

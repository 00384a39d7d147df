/*
 * Requests a single native ad, fills its text fields and trackers from the JSON response,
 * downloads the icon, and then tells the listener the ad is loaded. Callers must wait for
 * nativeAdLoaded before reading the getters or calling impression, click or privacyClick, because
 * those read fields set by the response handler and the icon task. Click routing depends on the
 * click URL's scheme and on the response's in-app-browser flag. Both trackers are sent as
 * fire-and-forget GET requests on background tasks.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Native {
    private String impTrackerUrl = null;
    private Context context;
    private String unitId;
    private NativeAdListener nativeAdListener;
    private byte[] iconImage;
    private byte[] mainImage;
    private byte[] privacyImage;
    private String mainText;
    private String title;
    private String ctaText;
    private String assets;
    private String keywords;
    private String primaryHost;
    private String clickTracker;
    private String clickUrl;
    private String privacyClickUrl;
    private String mwxNativeBrowserClick;
    private String iconImageUrl;
    MWX2DeepLink deeplink;

    public Native(Context context, String publisherId, NativeAdListener listener){
        // The context is also written to the static MWXSettings.context, which every instance
        // shares, so the last constructor call wins.
        MWXSettings.context = context;
        this.context = context;
        unitId = publisherId;
        assets = "ctatext,title,iconimage,text";
        nativeAdListener = listener;
    }

    /*
     * This API sets the hostname for ad requests. An "https://" prefix and the "/m/ad" path are added when missing.
     */
    public void setHostname(String hostname){
        if(hostname != null && hostname.length() > 0){
            primaryHost = hostname;
            if(!primaryHost.startsWith("http")){
                primaryHost = "https://" + primaryHost;
            }
            if(!primaryHost.endsWith("/m/ad")){
                primaryHost += "/m/ad";
            }
        }
    }

    /*
     * This API sets the comma-separated list of assets that will be used to populate the response. The default value is "ctatext,title,iconimage,text".
     */

    public void setAssets(String assets){
        this.assets = assets;
    }    

    /*
     * This API sets a list of keywords to aid in targeting.
		 */
    public void setKeywords(String keywords){
        this.keywords = keywords;
    }

    /*
     * Makes a request to the server for a single ad.
     */
    public void loadAd(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("assets", assets);

        // The keywords go as the q parameter and the assets as a parameter of their own.
        AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(context, primaryHost, unitId, keywords);
        urlBuilder.setExtraParams(params);
        AdResponseHandler handler = new AdResponseHandler(){
            @Override
            public void processResponse(AdResponse response) {
                // A missing required key makes getString throw, which lands in the catch below and
                // reports nativeAdError; only privacyclkurl is optional.
                try{
                    mwxNativeBrowserClick = response.getMWXNativeBrowserClick();
                    JSONObject j = new JSONObject(response.getResponse());
                    clickTracker = j.getString("clktracker");
                    clickUrl = j.getString("clk");
                    ctaText = j.getString("ctatext");
                    mainText = j.getString("text");
                    try{
                        privacyClickUrl = j.getString("privacyclkurl");
                    }
                    catch(Throwable t){
                        privacyClickUrl = null;
                    }
                    // An absent or empty privacy URL is replaced by a fixed default, so after a
                    // parsed response privacyClick has a page to open.
                    if(privacyClickUrl == null || privacyClickUrl.length() == 0) privacyClickUrl = "https://www.adsvendor.example/privacy";

                    title = j.getString("title");
                    // Only the first impression tracker is kept; with an empty array the field
                    // keeps its value from any earlier load.
                    JSONArray jArray = j.getJSONArray("imptracker");
                    if(jArray.length() > 0){
                        impTrackerUrl = jArray.getString(0);
                    }
                    iconImageUrl = j.getString("iconimage");
                    // The listener is not notified here; nativeAdLoaded comes from the icon task's
                    // onPostExecute once the download finishes.
                    new DownloadImageTask().execute(iconImageUrl);
                }
                catch(Throwable t){
                    t.printStackTrace();
                    if(nativeAdListener != null) nativeAdListener.nativeAdError();
                }
            }

            @Override
            public void processError(AdResponse response) {
                Log.i("MWX2", "processError: " + response.getErrorCode().getDescription() + "\n" + response.getUrl());
                if(nativeAdListener != null) nativeAdListener.nativeAdError();
            }
        };
        RequestData requestData = RequestData.getInstance(context);
        new DefaultRequestHandler(urlBuilder, handler, MWXContextualParamsUtil.AdType.MWX_NATIVE).execute(requestData);
    }

    /*
     * This API fires the impression tracker for this ad.
     */    
    public void impression(){
        try{
            // Does nothing until a response with at least one impression tracker has been parsed.
            if(impTrackerUrl == null) return;
            new OpenUrlTask().execute(impTrackerUrl);
        }
        catch(Throwable t){
            t.printStackTrace();
        }
    }

    /*
     * This API tells the sdk that the user has clicked on this ad.
     */  
    public void click(){
        // With no click URL nothing opens, and the click tracker is not fired either.
        if(clickUrl == null) return;
        try{
            Uri clickUri = Uri.parse(clickUrl);
            if(context != null){
                // Schemes are tried in order. A deeplink+ URL, in any case, opens through
                // MWX2DeepLink. The native-browser scheme opens its url query parameter in an
                // external viewer. An http-style URL opens in MWXBrowser unless the response flag
                // is "1". Everything else goes to an ACTION_VIEW intent.
                if(clickUri.getScheme() != null && clickUri.getScheme().equalsIgnoreCase("deeplink+")){
                    try{
                        deeplink = new MWX2DeepLink(context, clickUri);
                        deeplink.open();
                    }
                    catch (Throwable t){
                        t.printStackTrace();
                    }
                }
                else if(clickUri.getScheme() != null && clickUri.getScheme().equals("mopubnativebrowser")){
                    String urlToLoad = clickUri.getQueryParameter("url");
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlToLoad));
                    context.startActivity(i);
                }
                else if(!mwxNativeBrowserClick.equals("1") && clickUri.getScheme().toLowerCase().startsWith("http")){
                    MWXBrowser.open(context, clickUri.toString());
                    // Zero animations open the browser without a transition when the context is an
                    // activity.
                    if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
                }
                else{
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, clickUri);
                    context.startActivity(i);
                }
            }
        }
        catch(Throwable t){
            t.printStackTrace();
        }
        // The tracker fires after the routing attempt, outside its try, so it is sent even if
        // opening the URL failed or the context is null.
        clickTracker();
    }

    /*
     * Fires the click tracker for this ad.
     */  
    private void clickTracker(){
        try{
            if(clickTracker == null) return;
            new OpenUrlTask().execute(clickTracker);
        }
        catch(Throwable t){
            t.printStackTrace();
        }
    }

    /*
     * This API opens the privacy page for this ad.
     */
    public void privacyClick(){
        if(privacyClickUrl == null) return;
        MWXBrowser.open(context, privacyClickUrl);
        // Only an activity has a transition to override; any other context opens the page as is.
        if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
    }    

    /*
     *  Returns the image data for the app icon.
     */
    public byte[] getIconImage() {
        return iconImage;
    }

    /*
     *  Returns the image data for the large artwork (if available).
     */
    public byte[] getMainImage() {
        return mainImage;
    }

    public String getMainText(){
        return mainText;
    }

    /*
     *  Returns the text to be used in the title.
     */
    public String getTitleText() {
        return title;
    }

    /*
     *  Returns the text to be used in the call-to-action.
     */
    public String getCallToActionText() {
        return ctaText;
    }

    /*
     * Returns the privacy icon as PNG data.
     */
    public byte[] getPrivacyImage(){
        // The bundled icon is re-encoded to PNG on every call rather than cached, and the field is
        // overwritten each time.
        Bitmap icon = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.mpdaa_icon)).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        privacyImage = stream.toByteArray();
        return privacyImage;
    }

    public void displayFinished(){

    }

    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try{
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urls[0]).openConnection());
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The decoded bitmap is re-encoded as PNG, so getIconImage returns PNG bytes
                // whatever format the server sent; a stream that cannot be decoded yields null,
                // and the catch returns false.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                iconImage = stream.toByteArray();
                myBitmap.recycle();
                return true;
            }
            catch(Throwable t){
                t.printStackTrace();
            }
            finally{
                if(connection != null) connection.disconnect();
            }
            return false;
        }
        /**
         * The listener hears nativeAdLoaded even when the download failed, so getIconImage may
         * still return null. In that case the length log throws after the listener has run, and
         * the exception is caught.
         */
        protected void onPostExecute(Boolean success) {
            try{
                if(nativeAdListener != null) nativeAdListener.nativeAdLoaded();
                Log.i("MWX2", "DownloadImageTask: " + iconImage.length);
            }
            catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    public interface NativeAdListener {
        void nativeAdLoaded();
        void nativeAdError();
    }   

    /**
     * Being static, a pending request holds no reference to the Native instance; the response is
     * ignored and errors are only printed.
     */
    private static class OpenUrlTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params){
            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(params[0]);
                httpclient.execute(httpget);
            }
            catch(Throwable t){
                t.printStackTrace();
            }
            return null;
        }
    }
}

/*
 * Serves native ads from an MWX2 ad server in Unity builds; the interstitial request, readiness
 * and display methods all return false. adapterInit reads the server host from config and marks
 * the adapter unusable outside Unity. getNative allows only one request at a time: it builds a
 * Native ad with the host and a keyword string of privacy and storage values, and starts loading
 * on the main thread. The native callbacks finish and clear the request, and each failure outside
 * test mode uses up an attempt.
 */
package com.cyreno.advertising;

import android.os.Looper;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Native;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2NativeAdapter extends MWAdNetAdapter implements Native.NativeAdListener {
    /**
     * Read from the "primaryhost" config key; null when the key is missing.
     */
    private String primaryHost;
    private Native nativeAd;
    private ACNativeAdRequest adRequest;
    /**
     * True when the configured host already contains "/ads/adserver", so getNative does not append
     * it a second time.
     */
    private boolean hasSuffix;

    @Override
    public void adapterInit(JSONObject adNetConfig) {
        netName = "MWX2";
        tdPlacementID = netID;
        // A netID whose length is not 36 is only logged, not rejected.
        if (netID.length() != 36) {
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }
        hasSuffix = false;
        try {
            // getString throws when the key is absent; the catch turns that into null, which logs
            // a config error and stops.
            primaryHost = adNetConfig.getString("primaryhost");
        }
        catch (Throwable th) {
            primaryHost = null;
        }
        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            return;
        }
        // The check ignores case, so "/ADS/AdServer" also counts as the suffix.
        if (primaryHost.toLowerCase().contains("/ads/adserver")) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost should not contain /ads/adserver");
            hasSuffix = true;
        }
        // Outside Unity the adapter is marked unusable.
        if (controller.unity) {
            return;
        }
        unusable = true;
        log("MWX2 native ads only work on Unity");
    }

    @Override
    public boolean startNet() {
        return true;
    }

    @Override
    public boolean request() {
        return false;
    }

    @Override
    public boolean isAdReady() {
        return false;
    }

    @Override
    public boolean display() {
        return false;
    }

    @Override
    public boolean supportsNative() {
        return true;
    }

    private void getNativeOnUIThread() {
        // Posts loadAd to the UI thread; any throwable is logged as a critical error.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    nativeAd.loadAd();
                }
                catch (Throwable th) {
                    controller.logCriticalError("Exception getnativeOnUIThread", th);
                }
            }
        });

    }

    @Override
    public boolean getNative(ACNativeAdRequest adRequest) {
        // The MWID is copied into the MWX settings before every native request.
        MWXSettings.mwid = MWESController.getMWID();
        // A second request while one is pending is flagged as an error and rejected; the callbacks
        // clear this.adRequest to allow the next one.
        if (this.adRequest != null) {
            log("only 1 native ad request can be outstanding at a time");
            adRequest.error = true;
            return false;
        }
        clicked = false;
        adRequest.nativeAdapter = this;
        adRequest.ready = false;

        adRequest.error = false;
        this.adRequest = adRequest;
        adRequest.adNetwork = "MWX2";
        nativeAd = new Native(activity, netID, this);
        this.adRequest.nativeAdMWX2 = nativeAd;
        if (hasSuffix) {
            nativeAd.setHostname(primaryHost);
        }
        else {
            // For example, a host of "h" becomes "h/ads/adserver".
            nativeAd.setHostname(primaryHost + "/ads/adserver");
        }
        StringBuffer buffer = new StringBuffer();
        if (buffer.length() > 0) {
            buffer.append(",");
        }
        // Keywords are comma-separated, for example "gdpr:1,consent:0,consentdate:<seconds>", with
        // us_privacy and storage entries added when present.
        if (controller.subjectToGDPR) {
            buffer.append("gdpr:1");
        }
        else {
            buffer.append("gdpr:0");
        }
        if (controller.consentObtained) {
            buffer.append(",consent:1");
        }
        else {
            buffer.append(",consent:0");
        }
        String ccpaString = controller.getCCPAPrivacyString();
        if (ccpaString != null) {
            // The privacy string is sent only when it is exactly 4 characters long.
            if (ccpaString.length() == 4) {
                buffer.append(",us_privacy:" + controller.getCCPAPrivacyString());
            }
        }
        // consentDate is in milliseconds and is sent in whole seconds.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(controller.consentDate);
        buffer.append(",consentdate:" + seconds);

        long totalSpace = controller.getTotalDiskSpace();
        long availableSpace = controller.getAvailableDiskSpace();
        // Storage values are sent only when both sizes are positive.
        if (totalSpace > 0 && availableSpace > 0) {
            buffer.append(",totstorage:" + totalSpace);
            buffer.append(",availstorage:" + availableSpace);
        }

        nativeAd.setKeywords(buffer.toString());

        // On the main thread the ad loads directly; from any other thread the load is posted to
        // the UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            nativeAd.loadAd();
        }
        else {
            getNativeOnUIThread();
        }
        return true;
    }

    @Override
    public void nativeDisplayFinished(ACNativeAdRequest nativeRequest) {
        // Records the dismiss time and click state from the request, tells the ad its display
        // finished, then logs display and impression events.
        dismissTime = System.currentTimeMillis();
        clicked = nativeRequest.clicked;
        nativeAd.displayFinished();
        controller.adDisplayEvent(this);
        controller.addSWImpressionEvent("native", this);
    }

    @Override
    public void nativeAdLoaded() {
        try {
            // Resets the request's shown, clicked and finished flags, marks it ready and notifies
            // it; in Unity the native images are loaded too. The request is then cleared so
            // getNative can accept another.
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "SUCCESS";
            log("nativeAdLoaded");
            if (adRequest != null) {
                adRequest.shown = false;
                adRequest.clicked = false;
                adRequest.finished = false;
                adRequest.adNetwork = netName;
                adRequest.ready = true;
                adRequest.nativeAdReady();
                if (controller.unity) {
                    UnityAdControl.instance.loadNativeImages();
                }
                controller.addSWRequestEvent(false, "native", this);
            }
            adRequest = null;
        }
        catch (Throwable th) {
            controller.logCriticalError("Exception in nativeAdLoaded", th);
        }
    }

    @Override
    public void nativeAdError() {
        try {
            // With an active tier the tier handles the failure; otherwise the request itself is
            // flagged. Outside test mode each failure uses up an attempt, and below 1 the adapter
            // is disabled.
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";
            log("nativeAdError ");
            if (adRequest != null) {
                if (activeTier != null) {
                    activeTier.nativeFail(adRequest);
                }
                else {
                    adRequest.error = true;
                    adRequest.nativeAdError();
                }
                controller.addSWRequestEvent(true, "native", this);
            }
            adRequest = null;
            if (!testMode) {
                attempts--;
                if (attempts < 1) {
                    enabled = false;
                }
            }
            if (!testMode && attempts < 1) {
                disableAdapter();
            }
        } catch (Throwable th) {
            controller.logCriticalError("Exception in nativeAdError", th);
        }
    }

    @Override
    public String getSDKVersion() {
        return "7.0.2.28";
    }
}

/*
 * Parses a deeplink+ navigate URL into a primary target, an optional fallback and their tracking
 * URL lists, and throws for a wrong host or a missing primaryUrl. open tries the primary with a
 * VIEW intent, falls back when that throws, and fires only the trackers of the target that
 * actually opened.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class MWX2DeepLink {
    String primaryUrl;
    List<String> primaryTrackingUrls;
    String fallbackUrl;
    List<String> fallbackTrackingUrls;
    Context context;

    public MWX2DeepLink( Context context, Uri deepLinkUrl ) throws Exception {
        // expected form: deeplink+://<host>/navigate?primaryUrl=...&fallbackUrl=...&primaryTrackingUrl=...&fallbackTrackingUrl=...
        if ( !"navigate".equalsIgnoreCase(deepLinkUrl.getHost())) {
            throw new Exception("deeplink+ URL did not have 'navigate'");
        }
        this.context = context;
        this.primaryUrl = deepLinkUrl.getQueryParameter("primaryUrl");
        // getQueryParameters returns every repeated value, so
        // primaryTrackingUrl=a&primaryTrackingUrl=b gives [a, b].
        this.primaryTrackingUrls = deepLinkUrl.getQueryParameters("primaryTrackingUrl");
        this.fallbackUrl = deepLinkUrl.getQueryParameter("fallbackUrl");
        this.fallbackTrackingUrls = deepLinkUrl.getQueryParameters("fallbackTrackingUrl");

        if ( this.primaryUrl == null ) {
            throw new Exception("deeplink+ missing primaryUrl");
        }
        // treat empty tracking lists as absent
        if ( this.primaryTrackingUrls != null && this.primaryTrackingUrls.size() == 0) {
            this.primaryTrackingUrls = null;
        }
        if ( this.fallbackTrackingUrls != null && this.fallbackTrackingUrls.size() == 0) {
            this.fallbackTrackingUrls = null;
        }
    }

    /**
     * Each tracker is sent separately with the shared user agent. A failed request only logs, and
     * an exception thrown while sending stops the remaining trackers without notice.
     */
    public void fireTrackers( List<String> trackers ) {
        if ( trackers == null ) {
            return;
        }
        try {
            for ( String track : trackers ) {
                TrackerRequestHandler.track(track, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                    }

                    @Override
                    public void processTrackerError(Throwable e) {
                        Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", track));
                    }
                });
            }
        } catch (Throwable t) {

        }
    }

    public void open() {
        try {
            // Trackers fire only after startActivity returns; if it throws, for example because no
            // app handles the URL, the fallback is tried instead.
            context.startActivity( new Intent("android.intent.action.VIEW", Uri.parse(primaryUrl)));
            fireTrackers(primaryTrackingUrls);
        } catch ( Throwable t) {
            Log.e("MWX2","deeplink primaryurl fail");
            // With no fallbackUrl, the failure is only logged.
            if ( fallbackUrl != null ) {
                try {
                    context.startActivity( new Intent("android.intent.action.VIEW", Uri.parse(fallbackUrl)));
                    fireTrackers(fallbackTrackingUrls);
                } catch ( Throwable t2) {
                    Log.e("MWX2","deeplink fallbackurl fail");
                }
            }
        }
    }
}

/*
 * Resolves a URL by following HTTP redirects on a background thread, then reports the final URL or
 * an error to a response handler on the main thread. resolve builds an AsyncTask, starts it on the
 * shared thread pool and returns it so the caller can cancel it. doInBackground walks the redirect
 * chain one hop at a time. onPostExecute sends a null result or a cancelled task down the same
 * error path as onCancelled.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

final public class UrlResolutionRequestHandler {

    private UrlResolutionRequestHandler() {

    }

    public static AsyncTask<String, Void, String> resolve(String inputUrl, final UrlResolutionResponseHandler urlResolutionResponseHandler) {
        AsyncTask<String, Void, String> urlResolutionTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... inputUrls) {
                String outputUrl = null;
                if (inputUrls != null && inputUrls.length != 0) {
                    int redirectCount = 0;
                    String nextUrl;
                    // Follow up to 10 redirects; the last http(s) URL reached is the result
                    for (String currentUrl = inputUrls[0]; currentUrl != null && redirectCount < 10; currentUrl = nextUrl) {
                        // The counter goes up before each request, so at most 10 connections are
                        // opened, retries included.
                        ++redirectCount;
                        // A non-http URL, such as a redirect to an app scheme, ends the walk and
                        // returns the last http URL that was requested. If the first URL is not
                        // http, the result is null.
                        if (!IntentUtil.isHttpUrl(currentUrl)) {
                            return outputUrl;
                        }

                        HttpURLConnection httpUrlConnection = null;

                        try {
                            httpUrlConnection = HttpUtil.getHttpUrlConnection(currentUrl, "Android");
                            // Automatic following is turned off so each hop is seen, counted and
                            // checked for an http scheme.
                            httpUrlConnection.setInstanceFollowRedirects(false);
                            int responseCode = httpUrlConnection.getResponseCode();
                            if (responseCode >= 300 && responseCode < 400) {
                                // A 3xx with no Location header gives null, which ends the loop
                                // with this URL as the result.
                                nextUrl = httpUrlConnection.getHeaderField("Location");
                            } else {
                                nextUrl = null;
                            }
                        } catch (IOException e) {
                            // On an I/O failure the same URL is tried again, and each retry uses
                            // one of the 10 attempts.
                            nextUrl = currentUrl;
                        } finally {
                            if (httpUrlConnection != null) {
                                httpUrlConnection.disconnect();
                            }

                        }
                        // The result is updated only after a request on an http URL, whether or
                        // not that request succeeded.
                        outputUrl = currentUrl;
                    }
                }

                return outputUrl;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null result is treated like a cancellation, so the handler gets
                // processUrlResolutionError instead of a success.
                if (!super.isCancelled() && result != null) {
                    if (urlResolutionResponseHandler != null) {
                        urlResolutionResponseHandler.processUrlResolutionResponse(result);
                    }
                } else {
                    onCancelled();
                }
            }

            protected void onCancelled() {
                super.onCancelled();
                if (urlResolutionResponseHandler != null) {
                    urlResolutionResponseHandler.processUrlResolutionError();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets several resolutions run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        urlResolutionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{inputUrl});
        return urlResolutionTask;
    }
}

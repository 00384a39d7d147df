/*
 * Opens an HttpURLConnection for a URL string, wrapped by Firebase Performance instrumentation so
 * its traffic is measured. It sets the User-Agent header only when one is given and applies
 * 10-second read and connect timeouts. The connection is returned unconnected, so the caller can
 * still set the method and headers.
 */
package com.cyreno.mwx2.internal.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil {
    private HttpUtil() {
    }
    
    public static HttpURLConnection getHttpUrlConnection(String urlString, String userAgent) throws IOException {
    	URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        if(userAgent != null)
        	connection.setRequestProperty("User-Agent", userAgent);
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(10000 /* milliseconds */);
        
        return connection;
    }
}

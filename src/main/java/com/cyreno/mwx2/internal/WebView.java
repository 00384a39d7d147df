/*
 * A WebView subclass that holds injected JavaScript until markup is loaded through
 * loadDataWithBaseUrl, and after that runs each snippet at once through a javascript: URL.
 * loadDataWithBaseUrl puts the queued snippets in an inline script ahead of the markup, strips
 * mraid.js script tags, adds OMID script content when it is available, and then marks the view as
 * loaded.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.util.AttributeSet;

import com.iab.omid.library.mobilityware.ScriptInjector;

import java.util.LinkedList;
import java.util.Queue;

public class WebView extends android.webkit.WebView {
	/**
	 * Set to true only by loadDataWithBaseUrl and never set back, so later inject calls skip the
	 * queue.
	 */
	private boolean loaded = false;
	private Queue<String> cmds = new LinkedList<String>();
	
	public WebView(Context context) {
		this(context, null);
	}
	
	public WebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}
	
	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void inject(String js) {
		if (this.loaded)
			this.loadUrl("javascript:" + js);
		else this.cmds.add(js);
	}
	
	/**
	 * The lower-case "Url" makes this a new method, not an override of the framework's
	 * loadDataWithBaseURL. Calling the framework method directly bypasses the queue and the script
	 * stripping.
	 */
	public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		StringBuilder builder = new StringBuilder();
		for(String cmd : cmds) {
			builder.append(cmd);
			builder.append("\n");
		}
		try {
			// remove mraid.js script tags from the ad markup
			if (data.indexOf("<script src=\"mraid.js\"></script>") != -1) {
				data = data.replace("<script src=\"mraid.js\"></script>", "");
			}
			
			// Also removes the HTML-escaped form of the tag.
			if (data.indexOf("&lt;script src=&quot;mraid.js&quot;&gt;&lt;/script&gt;") != -1) {
				data = data.replace("&lt;script src=&quot;mraid.js&quot;&gt;&lt;/script&gt;", "");
			}
			
			if (data.indexOf("<script src='mraid.js'></script>") != -1) {
				data = data.replace("<script src='mraid.js'></script>", "");
			}
			
			if (data.indexOf("<script type=\"text/javascript\" src=\"mraid.js\"></script>") != -1) {
				data = data.replace("<script type=\"text/javascript\" src=\"mraid.js\"></script>", "");
			}
		}
		catch (Throwable t)	{
			t.printStackTrace();
		}
		// inject the OMID script if available
		try {
			String omidJS = MWX2OMManager.omidJS;
			if(omidJS!=null && !omidJS.isEmpty()) {
				data = ScriptInjector.injectScriptContentIntoHtml(omidJS, data);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// The queued commands go before the markup, so they run before any ad script in the page.
		super.loadDataWithBaseURL(baseUrl, "<style>body{margin: 0px;}</style>" + "<script>" + builder.toString() + "</script>" + data, mimeType, encoding, historyUrl);
		this.loaded = true;
	}
}

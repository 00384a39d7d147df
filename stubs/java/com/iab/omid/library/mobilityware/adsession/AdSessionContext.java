// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// AdSessionContext, the partner and the ad's web view (HTML) or script resources (native).
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext
{
	private final Partner partner;
	private final WebView webView;
	private final String omidJsScriptContent;
	private final List<VerificationScriptResource> verificationScriptResources;
	private final String customReferenceData;

	private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData)
	{
		this.partner = partner;
		this.webView = webView;
		this.omidJsScriptContent = omidJsScriptContent;
		this.verificationScriptResources = verificationScriptResources;
		this.customReferenceData = customReferenceData;
	}

	public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData)
	{
		return new AdSessionContext(partner, webView, null, Collections.<VerificationScriptResource>emptyList(), customReferenceData);
	}

	public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData)
	{
		return new AdSessionContext(partner, null, omidJsScriptContent, Collections.unmodifiableList(new ArrayList<>(verificationScriptResources)), customReferenceData);
	}

	Partner getPartner()
	{
		return partner;
	}
}

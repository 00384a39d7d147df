// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// AdSessionContext, the partner and the ad's web view (HTML) or script resources (native).
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext
{
	private final Partner partner;

	private AdSessionContext(Partner partner)
	{
		this.partner = partner;
	}

	public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData)
	{
		// Only the partner is kept; the real SDK also keeps and checks the web view.
		return new AdSessionContext(partner);
	}

	public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData)
	{
		return new AdSessionContext(partner);
	}

	Partner getPartner()
	{
		return partner;
	}
}

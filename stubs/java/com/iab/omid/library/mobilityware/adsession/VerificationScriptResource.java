// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// VerificationScriptResource, a verification vendor's script for a native session.
package com.iab.omid.library.mobilityware.adsession;

import java.net.URL;

public final class VerificationScriptResource
{
	private final String vendorKey;
	private final URL resourceUrl;
	private final String verificationParameters;

	private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters)
	{
		this.vendorKey = vendorKey;
		this.resourceUrl = resourceUrl;
		this.verificationParameters = verificationParameters;
	}

	public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String verificationParameters)
	{
		return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
	}
}

// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// VerificationScriptResource, a verification vendor's script for a native session.
package com.iab.omid.library.mobilityware.adsession;

import java.net.URL;

public final class VerificationScriptResource
{
	private VerificationScriptResource()
	{
	}

	public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String verificationParameters)
	{
		// Every argument is dropped here; the real SDK keeps and checks them.
		return new VerificationScriptResource();
	}
}

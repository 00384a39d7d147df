// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// AdEvents, the loaded and impression events of a session, logged under the tag "OMID".
package com.iab.omid.library.mobilityware.adsession;

public final class AdEvents
{
	private final AdSession adSession;

	private AdEvents(AdSession adSession)
	{
		this.adSession = adSession;
	}

	public static AdEvents createAdEvents(AdSession adSession)
	{
		return new AdEvents(adSession);
	}

	public void loaded()
	{
		adSession.recordEvent("loaded");
	}

	public void impressionOccurred()
	{
		adSession.recordEvent("impression");
	}
}

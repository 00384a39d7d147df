// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// MediaEvents, the playback events of a video session, logged under the tag "OMID".
package com.iab.omid.library.mobilityware.adsession.media;

import com.iab.omid.library.mobilityware.adsession.AdSession;

import java.util.Locale;

public final class MediaEvents
{
	private final AdSession adSession;

	private MediaEvents(AdSession adSession)
	{
		this.adSession = adSession;
	}

	/** May be called before the session starts; the events themselves need a started session. */
	public static MediaEvents createMediaEvents(AdSession adSession)
	{
		return new MediaEvents(adSession);
	}

	public void loaded(VastProperties vastProperties)
	{
		adSession.recordEvent("loaded (" + vastProperties.describe() + ")");
	}

	public void start(float duration, float mediaPlayerVolume)
	{
		// Nothing is range-checked here; the real SDK throws on a non-positive duration or a
		// volume outside 0 to 1.
		adSession.recordEvent(String.format(Locale.US, "start (duration %s, volume %s)", duration, mediaPlayerVolume));
	}

	public void firstQuartile()
	{
		adSession.recordEvent("firstQuartile");
	}

	public void midpoint()
	{
		adSession.recordEvent("midpoint");
	}

	public void thirdQuartile()
	{
		adSession.recordEvent("thirdQuartile");
	}

	public void complete()
	{
		adSession.recordEvent("complete");
	}

	public void pause()
	{
		adSession.recordEvent("pause");
	}

	public void resume()
	{
		adSession.recordEvent("resume");
	}

	public void skipped()
	{
		adSession.recordEvent("skipped");
	}

	public void volumeChange(float mediaPlayerVolume)
	{
		adSession.recordEvent("volumeChange " + mediaPlayerVolume);
	}

	public void adUserInteraction(InteractionType interactionType)
	{
		adSession.recordEvent("adUserInteraction " + interactionType.name().toLowerCase(Locale.US));
	}
}

// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// VastProperties, the skip, autoplay and position settings of a video ad.
package com.iab.omid.library.mobilityware.adsession.media;

import java.util.Locale;

public final class VastProperties
{
	private final boolean skippable;
	private final float skipOffset;
	private final boolean autoPlay;
	private final Position position;

	private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position)
	{
		this.skippable = skippable;
		this.skipOffset = skipOffset;
		this.autoPlay = autoPlay;
		this.position = position;
	}

	public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay, Position position)
	{
		return new VastProperties(true, skipOffset, autoPlay, position);
	}

	public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position)
	{
		return new VastProperties(false, 0, autoPlay, position);
	}

	/** For the "loaded" log line. */
	String describe()
	{
		String skip = skippable ? "skippable after " + skipOffset + " s" : "not skippable";
		return skip + ", " + (autoPlay ? "autoplay" : "no autoplay") + ", " + position.name().toLowerCase(Locale.US);
	}
}

// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.mobilityware):
// AdSession, one measured ad. It keeps its context, configuration, ad view, friendly obstructions
// and state, and logs its start and finish under the tag "OMID"; nothing is sent anywhere.
package com.iab.omid.library.mobilityware.adsession;

import android.util.Log;
import android.view.View;

import com.iab.omid.library.mobilityware.Omid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdSession
{
	private static final String TAG = "OMID";

	private enum State
	{
		CREATED,
		STARTED,
		FINISHED
	}

	private static final class FriendlyObstruction
	{
		final View view;
		final FriendlyObstructionPurpose purpose;
		final String detailedReason;

		FriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason)
		{
			this.view = view;
			this.purpose = purpose;
			this.detailedReason = detailedReason;
		}
	}

	private final AdSessionConfiguration configuration;
	private final AdSessionContext context;
	private final List<FriendlyObstruction> friendlyObstructions = new ArrayList<>();
	private View adView;
	private State state = State.CREATED;

	private AdSession(AdSessionConfiguration configuration, AdSessionContext context)
	{
		this.configuration = configuration;
		this.context = context;
	}

	public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context)
	{
		if (!Omid.isActive())
			throw new IllegalStateException("Method called before OM SDK activation");
		return new AdSession(configuration, context);
	}

	/** Declares a view over the ad that does not count against its viewability; null and repeated views are ignored. */
	public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason)
	{
		if (view == null || state == State.FINISHED)
			return;
		for (FriendlyObstruction o : friendlyObstructions)
			if (o.view == view)
				return;
		friendlyObstructions.add(new FriendlyObstruction(view, purpose, detailedReason));
	}

	public void registerAdView(View adView)
	{
		if (state == State.FINISHED)
			return;
		this.adView = adView;
	}

	/** Starts the session; a second start has no effect, a start after finish() is refused. */
	public void start()
	{
		if (state == State.STARTED)
			return;
		if (state == State.FINISHED)
			throw new IllegalStateException("AdSession has finished");
		state = State.STARTED;
		String creative = configuration.getCreativeType().name().toLowerCase(Locale.US).replace('_', ' ');
		Log.d(TAG, "session started: " + creative + " " + context.getPartner().getName());
	}

	/** Finishes the session; later events are refused. A second finish has no effect. */
	public void finish()
	{
		if (state == State.FINISHED)
			return;
		state = State.FINISHED;
		adView = null;
		friendlyObstructions.clear();
		Log.d(TAG, "session finished");
	}

	/**
	 * Stand-in only, not an OM SDK member: AdEvents and MediaEvents report an event through it.
	 * Logs the event, or throws IllegalStateException when the session has not started or has
	 * finished.
	 */
	public void recordEvent(String event)
	{
		if (state == State.CREATED)
			throw new IllegalStateException(event + ": AdSession has not started");
		if (state == State.FINISHED)
			throw new IllegalStateException(event + ": AdSession has finished");
		Log.d(TAG, event);
	}
}

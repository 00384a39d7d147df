// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Makes ad spots. */
public class InneractiveAdSpotManager
{
	private static final InneractiveAdSpotManager instance = new InneractiveAdSpotManager();

	private InneractiveAdSpotManager()
	{
	}

	public static InneractiveAdSpotManager get()
	{
		return instance;
	}

	public InneractiveAdSpot createSpot()
	{
		return new Spot();
	}

	/**
	 * The stand-in's spot: a request succeeds unless the spot id contains "nofill"; the loaded ad
	 * goes to the first unit controller added.
	 */
	static final class Spot implements InneractiveAdSpot
	{
		private final List<InneractiveUnitController> controllers = new ArrayList<>();
		private RequestListener listener;
		private InneractiveUnitController selected;
		/** Counts requests (and destroy), so an answer to an earlier request is dropped. */
		private int generation;
		boolean ready;
		String spotId;

		@Override
		public void addUnitController(InneractiveUnitController controller)
		{
			controllers.add(controller);
			if (controller instanceof InneractiveFullscreenUnitController)
				((InneractiveFullscreenUnitController) controller).spot = this;
			else if (controller instanceof InneractiveAdViewUnitController)
				((InneractiveAdViewUnitController) controller).spot = this;
		}

		@Override
		public void setRequestListener(RequestListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void requestAd(InneractiveAdRequest request)
		{
			final int load = ++generation;
			ready = false;
			selected = null;
			spotId = request.spotId;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (load != generation)
					return;
				if (spotId != null && spotId.contains("nofill"))
				{
					if (listener != null)
						listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
					return;
				}
				ready = true;
				selected = controllers.isEmpty() ? null : controllers.get(0);
				if (listener != null)
					listener.onInneractiveSuccessfulAdRequest(this);
			});
		}

		@Override
		public boolean isReady()
		{
			return ready;
		}

		@Override
		public InneractiveUnitController getSelectedUnitController()
		{
			return selected;
		}

		/** Drops the loaded ad and any pending answer; an ad already on screen stays. */
		@Override
		public void destroy()
		{
			generation++;
			ready = false;
			listener = null;
		}
	}
}

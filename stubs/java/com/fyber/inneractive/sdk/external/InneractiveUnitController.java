// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** Shows a spot's loaded ad: full screen or as a banner view. */
public interface InneractiveUnitController
{
	/** Why a loaded ad could not be shown. */
	class AdDisplayError extends Exception
	{
		private static final long serialVersionUID = 1L;

		public AdDisplayError(String message)
		{
			super(message);
		}
	}
}

// Stand-in for the DT Exchange (Inneractive / Fyber Marketplace) SDK (com.fyber:marketplace-sdk): no
// real network; every ad comes from the local stand-in.
package com.fyber.inneractive.sdk.external;

/** What happens to the video of a full-screen ad; times are in milliseconds. */
public interface VideoContentListener
{
	void onProgress(int totalDuration, int position);

	void onCompleted();

	void onPlayerError();
}

// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): no real network; every ad comes
// from the local stand-in.
package com.unity3d.ads;

/** Told on the main thread what happens to an ad that UnityAds.show shows. */
public interface IUnityAdsShowListener
{
	void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message);

	void onUnityAdsShowStart(String placementId);

	void onUnityAdsShowClick(String placementId);

	void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}

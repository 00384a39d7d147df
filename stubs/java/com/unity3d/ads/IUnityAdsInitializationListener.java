// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): no real network; every ad comes
// from the local stand-in.
package com.unity3d.ads;

/** Told on the main thread how UnityAds.initialize ended. */
public interface IUnityAdsInitializationListener
{
	void onInitializationComplete();

	void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}

// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.sdk;

/** Told once when IronSource.init has finished. */
public interface InitializationListener
{
	void onInitializationComplete();
}

// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.adapters.supersonicads;

/** Offerwall settings; the stand-in always tells credits to the offerwall listener. */
public class SupersonicConfig
{
	private static final SupersonicConfig instance = new SupersonicConfig();

	private volatile boolean clientSideCallbacks;

	private SupersonicConfig()
	{
	}

	public static SupersonicConfig getConfigObj()
	{
		return instance;
	}

	public void setClientSideCallbacks(boolean clientSideCallbacks)
	{
		// Stored but never read; the real SDK only credits the listener when this is true.
		this.clientSideCallbacks = clientSideCallbacks;
	}
}

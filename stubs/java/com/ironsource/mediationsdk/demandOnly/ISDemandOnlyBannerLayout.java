// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk): no real network; every
// ad comes from the local stand-in.
package com.ironsource.mediationsdk.demandOnly;

import android.content.Context;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;

/**
 * A demand-only banner's view: made by IronSource.createBannerForDemandOnly and filled by
 * IronSource.loadISDemandOnlyBanner.
 */
public class ISDemandOnlyBannerLayout extends FrameLayout
{
	private final ISBannerSize size;
	private ISDemandOnlyBannerListener listener;

	public ISDemandOnlyBannerLayout(Context context, ISBannerSize size)
	{
		super(context);
		this.size = size;
	}

	public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener)
	{
		this.listener = listener;
	}

	public ISDemandOnlyBannerListener getBannerDemandOnlyListener()
	{
		return listener;
	}

	public ISBannerSize getSize()
	{
		return size;
	}
}

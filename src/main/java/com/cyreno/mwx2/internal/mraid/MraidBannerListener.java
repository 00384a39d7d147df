/*
 * Adds click, expand and collapse reports to the load, fail and bridge callbacks that
 * MraidListener declares.
 */
package com.cyreno.mwx2.internal.mraid;

public interface MraidBannerListener extends MraidListener<MraidBannerViewController> {
	void onClicked(MraidBannerViewController controller);

	void onExpanded(MraidBannerViewController controller);

	void onCollapsed(MraidBannerViewController controller);
}

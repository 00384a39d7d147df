/*
 * Callbacks a banner makes as its ad loads, fails, is clicked, expands, collapses, and as
 * precaching succeeds or fails.
 */
package com.cyreno.mwx2;

public interface MWXBannerListener {

    void onBannerLoaded(MWXBanner banner);

    void onBannerFailed(MWXBanner banner);

    void onBannerClicked(MWXBanner banner);

    void onBannerExpanded(MWXBanner banner);

    void onBannerCollapsed(MWXBanner banner);

    void onPrecacheLoaded(MWXBanner banner);

    void onPrecacheFailed(MWXBanner banner);
}

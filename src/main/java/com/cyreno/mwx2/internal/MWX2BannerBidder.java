/*
 * Base for banner bidders: init copies the banner's size, the payload and the placement into
 * protected fields, and the other methods are defaults, with processPayload returning false.
 */
package com.cyreno.mwx2.internal;

public class MWX2BannerBidder {
    protected int width;
    protected int height;
    protected String payload;
    protected String placement;

    protected Banner banner;

    public void init(Banner banner, String payload, String placement) {
        this.banner = banner;
        this.payload = payload;
        this.placement = placement;
        this.width = banner.width;
        this.height = banner.height;
    }

    public void clearBanner() {
    }

    public boolean processPayload() {
        return false;
    }

}

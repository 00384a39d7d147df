/*
 * Abstract FrameLayout base for banner ad views. The static getBanner overloads build instances
 * through the internal Banner factory. Subclasses supply loading, precaching, refresh, listener,
 * hostname and click behaviour. Bidder information gathered with addBidderInfo is kept in a
 * protected list for subclasses to read.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;

import java.util.ArrayList;
import java.util.Map;

public abstract class MWXBanner extends FrameLayout
{
    /**
     * Null until the first addBidderInfo call, so subclasses must allow for null; entries are kept
     * in insertion order, duplicates included.
     */
    protected ArrayList<MWXBidderInfo> bidderInfo;
    public Activity activity;
    public int width;
    public int height;

    public MWXBanner(@NonNull Context context) {
        super(context);
    }

    public MWXBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MWXBanner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MWXBanner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    //
    // Static
    //

    public static MWXBanner getBanner(Context context, String placementId, int style, Map<String, String> params) {
        return Banner.getBanner(context, placementId, style, params);
    }

    /**
     * Only the group's context is used; the returned banner is not added to the group.
     */
    public static MWXBanner getBanner(ViewGroup viewGroup, String placementId, int style, Map<String, String> params) {
        return Banner.getBanner(viewGroup.getContext(), placementId, style, params);
    }

    /**
     * Passes null params to the factory.
     */
    public static MWXBanner getBanner(Context context, String placementId, int style) {
        return getBanner(context, placementId, style, null);
    }

    public static MWXBanner getBanner(ViewGroup viewGroup, String placementId, int style) {
        return getBanner(viewGroup.getContext(), placementId, style, null);
    }

    //
    // Public
    //

    public abstract void setAutoRefreshInterval(int refreshInSeconds);

    public abstract void setListener(MWXBannerListener listener);

    public abstract void setHostname(String host);

    public abstract void allowClicks();

    public abstract void clearBanner();

    public abstract AdResponse getAdResponse();

    /**
     * Creates the list on first use and appends without any duplicate check.
     */
    public void addBidderInfo(MWXBidderInfo mwxBidderInfo) {
        if (bidderInfo == null) {
            bidderInfo = new ArrayList<>();
        }
        bidderInfo.add(mwxBidderInfo);
    }

    //
    // Internal
    //

    public abstract void loadAd(Map<String, String> params);

    public abstract void loadAdPayload(String payload);

    public abstract void loadAd();

    public abstract void precacheLoad();

    public abstract void precacheAd();
}

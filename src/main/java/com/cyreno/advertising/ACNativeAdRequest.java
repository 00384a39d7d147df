/*
 * Holds the view resource ids a native ad should be laid out with, plus the live state of one
 * native ad request. The controller or an adapter attaches nativeAdapter, nativeAdMWX2 and
 * activity and sets ready or error. Callbacks then record impression and click flags, and
 * displayFinished reports the result to the adapter once. readyToDisplayNativeAd and
 * clickOnUIThread forward impressions and clicks to whichever ad source is set, and
 * getNativeAdAttribute reads text from the MWX2 source.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.Native;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public class ACNativeAdRequest {

    private int layoutId;
    private int titleId;
    private int textId;
    private int callToActionId;
    protected int mainImageId;
    private int iconImageId;
    private int privacyInformationIconImageId;

    public String adNetwork;
    public boolean ready;
    public boolean error;
    public boolean shown;
    public boolean clicked;
    /**
     * Either source can be null; the methods below that use them check each one separately, so
     * calls reach only whichever is set.
     */
    protected Native nativeAdMWX2;
    protected MWAdNetAdapter nativeAdapter;
    protected Activity activity;
    /**
     * Set by the first displayFinished call so that the adapter hears about the finish only once.
     */
    protected boolean finished;

    public ACNativeAdRequest(int layoutId,
                             int titleId, int textId, int callToActionId,
                             int mainImageId, int iconImageId, int privacyInformationIconImageId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.textId = textId;
        this.callToActionId = callToActionId;
        this.mainImageId = mainImageId;
        this.iconImageId = iconImageId;
        this.privacyInformationIconImageId = privacyInformationIconImageId;
    }

    public ACNativeAdRequest(Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.callToActionId = builder.callToActionId;
        this.mainImageId = builder.mainImageId;
        this.iconImageId = builder.iconImageId;
        this.privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    /**
     * The native last-click value is written on every call, before the finished check: 1 if
     * onClick has set clicked, else 0. Only the first call goes on to notify the adapter.
     */
    public final void displayFinished() {
		if (clicked) {
			MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 1);
		}
		else {
			MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
		}
        if (finished)
            return;          // only report the first finish
        finished = true;

        if (nativeAdapter != null) {
            nativeAdapter.nativeDisplayFinished(this);
        }
    }

    public void nativeAdReady()
    {}

    public void nativeAdError()
    {}

    public void unityNativeAdReady() {
        UnityAdControl.instance.loadNativeImages();
    }

    public final View getViewForDisplay(ViewGroup parent) {
        if (!ready) {
        }
        return null;
    }

    /**
     * Sets the flag only; sending the impression to the ad sources is done by
     * readyToDisplayNativeAd.
     */
    public void onImpression(View view) {
        shown = true;
    }

    public void onClick(View view) {
        clicked = true;
    }

    /**
     * Gives the adapter's network name, or the fixed text Unknown when no adapter is attached.
     */
    public String unityAdNetName() {
        if (nativeAdapter != null) {
            return nativeAdapter.netName;
        }
        return "Unknown";
    }

    /**
     * Maps Title, Text and CallToAction to the MWX2 getters. With no MWX2 ad, any name gives the
     * empty string. An unknown name gives null only when an MWX2 ad exists, and a throwable gives
     * the empty string; for example, "Body" with an MWX2 ad logs and returns null.
     */
    protected String getNativeAdAttribute(String attribute) {
        try {
            String attributeValue = "";
            if (nativeAdMWX2 != null) {
                if (attribute.equals("Title")) {
                    attributeValue = nativeAdMWX2.getTitleText();
                } else if (attribute.equals("Text")) {
                    attributeValue = nativeAdMWX2.getMainText();
                } else if (attribute.equals("CallToAction")) {
                    attributeValue = nativeAdMWX2.getCallToActionText();
                } else {
                    Log.d("ACNativeAdRequest", "Unknown native attribute: "+attribute);
                    return null;
                }
            }
            return attributeValue;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The steps run in order inside one try: stamp the display time, record the network as the
     * last native one, report the price for revenue, then count the MWX2 impression. A throwable
     * in an earlier step skips every later step.
     */
    protected void readyToDisplayNativeAd() {
        try {
            if (nativeAdapter != null) {
                nativeAdapter.displayTime = System.currentTimeMillis();
                MWAdNetController._instance.storeLastNativeAdNet(nativeAdapter.netName);
                nativeAdapter.controller.handleRevenueTracking(MWAdNetController.AdTypes.NATIVE, nativeAdapter.getNativePrice());
            }
            if (nativeAdMWX2 != null) {
                nativeAdMWX2.impression();
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * activity must be set, since the runnable is posted through it.
     */
    protected void clickOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The event is added only while the adapter's clicked flag is false, and the
                    // flag is set just after, so repeated clicks add one event, while the MWX2
                    // click is sent on every call.
                    if ((nativeAdapter != null) && (!nativeAdapter.clicked)) {
                        nativeAdapter.controller.addSWClickEvent("native", nativeAdapter);
                    }
                    // With no adapter only the MWX2 click below is made.
                    if (nativeAdapter != null) {
                        nativeAdapter.clicked = true;
                    }
                    if (nativeAdMWX2 != null) {
                        nativeAdMWX2.click();
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void createViewBinderMoPub()
    {}

    /**
     * layoutId is fixed at construction, and any other id whose setter is never called stays at
     * Java's int default of 0.
     */
    public final static class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int mainImageId;
        private int iconImageId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public final Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public final ACNativeAdRequest build() {
            return new ACNativeAdRequest(this);
        }
    }
}

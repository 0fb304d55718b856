// Stand-in for Google Mobile Ads' UnifiedNativeAd: the assets of one native ad. No ad network
// creates one here; the scrambled names some callers use delegate to the plain getters.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    public String jnsMnB() {
        return getHeadline();
    }

    public String ubxEUf() {
        return getCallToAction();
    }

    public NativeAd.Image ILaDbH() {
        return getIcon();
    }

    public Double mMWhtp() {
        return getStarRating();
    }

    public String htbcks() {
        return getAdvertiser();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}

// Stand-in for Google Mobile Ads' AdListener: a no-op callback that callers override.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only this callback exists here; the SDK's AdListener also has onAdLoaded, onAdOpened and
     * onAdClosed.
     */
    public void onAdFailedToLoad(LoadAdError error) {
    }
}

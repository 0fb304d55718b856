// Stand-in for Google Mobile Ads' AdError: an ad that failed to load or show.
package com.google.android.gms.ads;

public class AdError {
    /**
     * Code and message are dropped, and there are no getters, unlike the SDK's AdError, which
     * exposes getCode and getMessage.
     */
    public AdError(int code, String message) {
    }
}

// Stand-in for the ad helper library's interstitial manager: there is no ad network, so a load
// reports failure (code 3, no fill) through the callback, posted on the main looper.
package com.bsoft.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialManager {
    public static void load(Context context, String adUnitId, InterstitialCallbacks.Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailed(3));
    }

    public static void showInterstitial() {
    }
}

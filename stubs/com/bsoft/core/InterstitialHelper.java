// Stand-in for the ad helper library's interstitial preloader: there is no ad network, so
// nothing loads.
package com.bsoft.core;

import android.content.Context;

public class InterstitialHelper {
    public static void loadInterstitial(Context context, String adUnitId) {
    }

    public static void release() {
    }
}

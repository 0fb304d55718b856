// Stand-in for the ad helper library's interstitial callbacks.
package com.bsoft.core;

public class InterstitialCallbacks {
    public interface Callback {
        void onAdShown();

        void onAdFailed(int errorCode);

        void onAdClosed();
    }
}

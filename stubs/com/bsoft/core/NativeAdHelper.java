// Stand-in for the ad helper library's exit dialog with a native ad: no ad ever loads, so it is
// never ready and the app exits without it.
package com.bsoft.core;

import android.app.Activity;

public class NativeAdHelper {
    public boolean isAdReady() {
        return false;
    }

    public static class Builder {
        public Builder(Activity activity, String adUnitId, Runnable onExit) {
        }

        public Builder setShowDoNotShowAgain(boolean show) {
            return this;
        }

        public Builder setHideAds(boolean hide) {
            return this;
        }

        public Builder setAutoLoad(boolean autoLoad) {
            return this;
        }

        public NativeAdHelper build() {
            return new NativeAdHelper();
        }
    }
}

// Stand-in for the ad helper library's exit dialog with a native ad: no ad ever loads, so it is
// never ready and the app exits without it.
package com.bsoft.core;

import android.app.Activity;

public class NativeAdHelper {
    private final Runnable onExit;

    NativeAdHelper(Runnable onExit) {
        this.onExit = onExit;
    }

    public boolean isAdReady() {
        return false;
    }

    /** Shows the exit dialog; with no ad here, the user's exit goes on at once. */
    public void showDialog() {
        onExit.run();
    }

    public static class Builder {
        private final Runnable onExit;

        public Builder(Activity activity, String adUnitId, Runnable onExit) {
            this.onExit = onExit;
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
            return new NativeAdHelper(onExit);
        }
    }
}

// Stand-in for the ad helper library's native-ad loader: there is no ad network, so load()
// leaves the container empty.
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLoader {
    public void load() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setContainer(FrameLayout container) {
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            return this;
        }

        public Builder setLayout(int layoutRes) {
            return setLayoutRes(layoutRes);
        }

        public Builder setAdUnitId(String adUnitId) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader();
        }
    }
}

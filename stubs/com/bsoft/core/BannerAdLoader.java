// Stand-in for the ad helper library's banner loader: there is no ad network, so load() leaves
// the container empty.
package com.bsoft.core;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerAdLoader {
    public static BannerAdLoader with(Activity activity, FrameLayout container) {
        return new BannerAdLoader();
    }

    public static BannerAdLoader create(Activity activity, FrameLayout container) {
        return with(activity, container);
    }

    public static BannerAdLoader attach(Activity activity, FrameLayout container) {
        return with(activity, container);
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }
}

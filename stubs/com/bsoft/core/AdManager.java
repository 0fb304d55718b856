// Stand-in for the ad helper library's AdManager: an in-memory cache of loaded native ads
// (empty here, as no ad loads).
package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
    private static final AdManager instance = new AdManager();
    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private final List<Object> pending = new ArrayList<>();

    public static AdManager getInstance() {
        return instance;
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAds.add(ad);
    }

    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }

    public UnifiedNativeAd getNativeAd(int index) {
        return nativeAds.get(index);
    }

    public List<Object> getPendingList() {
        return pending;
    }

    public void clearPending() {
        pending.clear();
    }

    public void destroy() {
        nativeAds.clear();
        pending.clear();
    }
}

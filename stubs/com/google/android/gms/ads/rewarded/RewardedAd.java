// Stand-in for Google Mobile Ads' RewardedAd: no ad network here, so a load reports "no fill".
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * One rewarded video ad. The app has no ad network behind it, so a load reports "no fill" and
 * the ad never becomes loaded.
 */
public class RewardedAd {
    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onRewardedAdFailedToLoad(new LoadAdError(3, "No fill")));
    }

    /**
     * Always false, unlike the SDK, where it turns true once a load succeeds.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        callback.onRewardedAdFailedToShow(new AdError(3, "No ad loaded"));
    }
}

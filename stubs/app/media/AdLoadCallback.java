// Stand-in for the ad network's rewarded ad load callback.
package app.media;

import com.google.android.gms.ads.LoadAdError;

public interface AdLoadCallback {
    void onAdLoaded();

    void onAdFailedToLoad(LoadAdError error);
}

// Stand-in for the ad network's rewarded ad show callback.
package app.media;

import com.google.android.gms.ads.AdError;

public interface AdShowCallback {
    void onUserEarnedReward(RewardItem rewardItem);

    void onAdShown();

    void onAdDismissed();

    void onAdFailedToShow(AdError adError);
}

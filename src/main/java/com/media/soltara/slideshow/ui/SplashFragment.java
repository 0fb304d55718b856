/*
 * Shows a splash animation while ads load, then replaces itself with HomeHubFragment in
 * main_layout. Leaving needs two flags. isSplashReady is set by the interstitial callbacks, the
 * short-delay path or the timeout. adLoadCount must reach MAX_AD_ATTEMPTS, which happens through
 * native ad loads or a failure, the ads-off branch or the timeout. Each of those events calls
 * navigateToMain, which returns early until both flags hold. It also skips the swap while an
 * app-open ad is on screen, relying on the ad-dismissed listener to call it again. A 10-second
 * timeout forces both flags as a fallback.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.bsoft.core.AdManager;
import com.bsoft.core.InterstitialCallbacks;
import com.bsoft.core.InterstitialManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.AppOpenManager;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;

/**
 * Splash screen that waits for ads to settle, then swaps in HomeHubFragment. Navigation happens at
 * most once, guarded by isNavigated under LOCK.
 */
public class SplashFragment extends Fragment {

    /**
     * Used twice: as the number of native ads requested in one loadAds call and as the value
     * adLoadCount must reach before navigateToMain proceeds.
     */
    private static final int MAX_AD_ATTEMPTS = 3;
    private static final long SPLASH_TIMEOUT_MS = 10_000L;
    /**
     * Static, so one monitor is shared by every SplashFragment instance; it guards the isNavigated
     * check-and-set in onTimeout and navigateToMain.
     */
    private static final Object LOCK = new Object();

    private LottieAnimationView lottieView;

    private boolean isSplashReady = false;
    /**
     * Counts native ad loads; the ads-off branch, the first load failure and the timeout jump it
     * straight to MAX_AD_ATTEMPTS.
     */
    private int adLoadCount = 0;
    /**
     * True between onStart and onStop; navigateToMain requires it before showing the interstitial.
     */
    private boolean isStarted = false;
    /**
     * Its initial value is always overwritten in onViewCreated, and it ends up true only when the
     * splash waits for the interstitial.
     */
    private boolean showAd = true;
    private boolean isNavigated = false;

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the fragment; the timeout and every delayed navigation run there.
     */
    private final Handler handler = new Handler();
    /**
     * Kept in a field so removeCallbacks gets the same instance that was posted; a fresh method
     * reference would not match it.
     */
    private final Runnable timeoutRunnable = this::onTimeout;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsTracker.logEvent("on_screen_splash");

        // Listen for ad dismiss
        MyApplication.getAppOpenManager().setAdDismissedListener(this::navigateDelayed);

        lottieView = view.findViewById(R.id.lottie_view);

        // Either preference being true skips all ad loading and satisfies the ad-count gate
        // immediately.
        boolean disableAds = PreferenceStore.getBooleanValue(requireContext(), "pref_premium", false)
                || PreferenceStore.getBooleanValue(requireContext(), "pref_remove_ads", false);

        // Runs on every splash; the boolean from delete is ignored, so a missing file just returns
        // false.
        new File(MediaUtils.getCacheFolderPath() + File.separator + "draft_video.mp4")
                .delete();

        // Read before this launch adds one below, so the threshold of 3 is compared with the
        // stored value.
        int openCount = PreferenceStore.getOpenAppCount(requireContext());

        if (disableAds) {
            adLoadCount = MAX_AD_ATTEMPTS;
        } else {
            loadNativeAd();
            // Both its failure and close callbacks mark the splash ready but leave adLoadCount
            // alone, so navigation still waits for the native ad gate.
            InterstitialManager.load(getContext(), RemoteConfigHelper.getFullAdmobIdA(), new InterstitialCallbacks.Callback() {
                @Override
                public void onAdShown() {

                }

                @Override
                public void onAdFailed(int error) {
                    isSplashReady = true;
                    navigateToMain();
                }

                @Override
                public void onAdClosed() {
                    isSplashReady = true;
                    navigateToMain();
                }
            });
        }

        // Example: ads enabled, no app-open ad available and a stored count of 3 keep showAd true,
        // so isSplashReady waits for an interstitial callback or the timeout. With a stored count
        // of 2, or ads off, the splash is ready at once and a navigation attempt is posted after
        // 2000 ms.
        if (!MyApplication.getAppOpenManager().isAdAvailable() && !disableAds
                && openCount >= 3) {
            showAd = true;
        } else {
            showAd = false;
            isSplashReady = true;
            handler.postDelayed(this::navigateToMain, 2000);
        }

        // Save open count
        PreferenceStore.setOpenAppCount(requireContext(), openCount + 1);

        // Setup timeout
        handler.postDelayed(timeoutRunnable, SPLASH_TIMEOUT_MS);
    }

    /**
     * Forces both gates and calls navigateToMain while still holding LOCK; Java monitors are
     * reentrant, so the nested synchronized block there does not block.
     */
    private void onTimeout() {
        synchronized (LOCK) {
            if (isNavigated) return;
            isSplashReady = true;
            adLoadCount = MAX_AD_ATTEMPTS;
            navigateToMain();
        }
    }

    /**
     * Called when an app-open ad is dismissed; it posts the retry 300 ms later instead of
     * navigating inside the dismiss callback.
     */
    private void navigateDelayed() {
        handler.postDelayed(this::navigateToMain, 300);
    }

    // ────────────────────── Ad Loading ──────────────────────

    private void loadNativeAd() {
        // Requests MAX_AD_ATTEMPTS native ads in one batch; each ad that arrives goes through
        // onAdLoaded.
        new com.google.android.gms.ads.AdLoader.Builder(
                requireContext(),
                getString(R.string.ad_native_id))
                .forUnifiedNativeAd(this::onAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        // Only the first failure acts: it raises adLoadCount to the target, so the
                        // ad gate opens even with fewer than three loaded ads.
                        if (adLoadCount < MAX_AD_ATTEMPTS) {
                            adLoadCount = MAX_AD_ATTEMPTS;
                            navigateToMain();
                        }
                    }
                })
                .build().loadAds(
                        new com.google.android.gms.ads.AdRequest.Builder().build(),
                        MAX_AD_ATTEMPTS);
    }

    private void onAdLoaded(UnifiedNativeAd nativeAd) {
        AdManager.getInstance().setNativeAd(nativeAd);
        // With 3 requested, the gate opens only after the third load, since it needs the count
        // to reach the target.
        adLoadCount++;
        navigateToMain();
    }

    // ────────────────────── Navigation ──────────────────────

    private void navigateToMain() {
        // Delayed posts can fire after the fragment is detached; this return stops them before
        // requireActivity would throw.
        if (!isAdded()) return;
        // Both gates must hold: the splash is ready and adLoadCount has reached MAX_AD_ATTEMPTS.
        // Every path that should allow leaving sets both.
        if (!isSplashReady || adLoadCount < MAX_AD_ATTEMPTS) return;

        // When an app-open ad is showing, the swap is skipped, and the listener registered in
        // onViewCreated calls navigateDelayed to try again.
        if (!AppOpenManager.isShowingAd) {
            // Several callbacks and posts can pass the gates; the check-and-set lets only the
            // first one commit the swap.
            synchronized (LOCK) {
                if (isNavigated) return;
                isNavigated = true;
                handler.removeCallbacks(timeoutRunnable);
            }

            // Unregistering keeps a later ad dismissal from calling back into this fragment after
            // it has been replaced.
            MyApplication.getAppOpenManager().setAdDismissedListener(null);

            lottieView.cancelAnimation();

            // commitAllowingStateLoss lets the swap go through even when a callback arrives after
            // the activity has saved its state.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.main_layout, new HomeHubFragment())
                    .commitAllowingStateLoss();

            // The millisecond clock modulo the remote frequency works as a rough sampler: a
            // frequency of 1 always passes, and 3 passes on about one call in three.
            if (isStarted && showAd
                    && System.currentTimeMillis() % RemoteConfigHelper.getSplashShowFullAdFrequency() == 0L) {
                InterstitialManager.showInterstitial();
            }
        }

        // Also reached when an app-open ad blocked the swap, so the timeout is cancelled and
        // leaving then depends on the dismiss listener.
        handler.removeCallbacks(timeoutRunnable);
    }
}

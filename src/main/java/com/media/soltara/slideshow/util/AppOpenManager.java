/*
 * Keeps one app open ad cached and shows it each time the whole app process returns to the
 * foreground. The constructor subscribes to activity callbacks, which track the activity to show
 * over, and to the process lifecycle, whose ON_START event leads through onStart to
 * showAdIfAvailable. loadAd fills appOpenAd and loadTime asynchronously. Dismissal or a failed
 * show clears the ad and at once loads the next one. The static isShowingAd flag is shared by all
 * instances and stops a second show while one ad is on screen.
 */
package com.media.soltara.slideshow.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.media.soltara.slideshow.MyApplication;

import java.util.Date;

/** Loads and shows app open ads. */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
  private static final String TAG = "AppOpenManager";

  private String adUnitId;
  private AppOpenAd appOpenAd = null;
  private boolean adLoaded;

  /**
   * Becomes true only when the ad SDK reports the ad on screen, and false again on dismissal or a
   * failed show.
   */
  public static boolean isShowingAd = false;

  /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
  private long loadTime = 0;
  /** Application's current activity */
  private Activity currentActivity;
  /**
   * Used as the context for registering callbacks and loading ads.
   */
  private final MyApplication application;

  /** Callback invoked when a shown app open ad is dismissed. */
  public interface OnAdDismissedListener {
    void onAdDismissed();
  }

  private OnAdDismissedListener adDismissedListener;

  /** Registers for activity and process lifecycle callbacks. */
  public AppOpenManager(MyApplication application, String adUnitId) {
    this.adUnitId = adUnitId;
    this.application = application;
    this.application.registerActivityLifecycleCallbacks(this);
      // ON_START from the process lifecycle fires when the app as a whole comes to the foreground,
      // not on each switch between its own activities.
      ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /** Builds an ad request. */
  private AdRequest createAdRequest() {
      return new AdRequest.Builder().build();
  }

  /** Utility method to check if ad was loaded less than n hours ago. */
  private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
    long dateDifference = (new Date()).getTime() - this.loadTime;
    long numMilliSecondsPerHour = 3600000;
    // With numHours 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago (10,800,000 ms)
    // passes and one loaded 5 hours ago fails.
    return (dateDifference < (numMilliSecondsPerHour * numHours));
  }

  /** Set the OnAdDismissedListener for the AppOpenManager. */
  public void setAdDismissedListener(OnAdDismissedListener adDismissedListener) {
    this.adDismissedListener = adDismissedListener;
  }

  /** Check if ad exists and can be shown. */
  public boolean isAdAvailable() {
    // An expired ad stays referenced but counts as unavailable, so the next loadAd replaces it.
    return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
  }

  /** Method to load ad. */
  public void loadAd() {
    // Do not load ad if an unused ad is still valid.
    if (isAdAvailable()) {
        LogUtils.logDebug(TAG,"Ad Available");
      return;
    }

    AppOpenAd.AppOpenAdLoadCallback loadCallback =
        new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                LogUtils.logDebug(TAG,"Ad loaded");
              AppOpenManager.this.appOpenAd = ad;
              // The timestamp is taken when the ad arrives, not when it was requested.
              AppOpenManager.this.loadTime = (new Date()).getTime();
              adLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // No retry happens here; the next attempt comes from the next showAdIfAvailable
                // call that finds no ad.
                LogUtils.logDebug(TAG,"Ad load failed");
            }
          };
    AdRequest request = createAdRequest();
    AppOpenAd.load(application, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    // Clears the tracked activity whichever activity was destroyed, so it stays null until another
    // activity starts or resumes.
    currentActivity = null;
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    // Start and resume both update the reference, so it follows the most recent foreground
    // activity.
    this.currentActivity = activity;
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
    this.currentActivity = activity;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    // Either preference being true suppresses the ad; both default to false, so ads show when
    // neither is stored.
    boolean isPro = PreferenceStore.getBooleanValue(application, Constants.prefPremium,false) || PreferenceStore.getBooleanValue(application, Constants.prefRemoveAds,false);
    // For these users no ad is loaded here either, since showAdIfAvailable is what starts the
    // load.
    if(!isPro) showAdIfAvailable();
      LogUtils.logDebug(TAG,"onStart");
  }

  /** Shows the ad if one isn't already showing. */
  public void showAdIfAvailable() {
    // Only show ad if there is not already an app open ad currently showing
    // and an ad is available.
    if (!isShowingAd && isAdAvailable()) {
        LogUtils.logDebug(TAG,"Will show ad.");

        com.google.android.gms.ads.FullScreenContentCallback fullScreenContentCallback =
          new com.google.android.gms.ads.FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              // Set the reference to null so isAdAvailable() returns false.
              AppOpenManager.this.appOpenAd = null;
              isShowingAd = false;

              // The next ad is requested right away so one can be ready for the next foreground.
              // The listener runs after the state is cleared.
              loadAd();
              if (adDismissedListener != null) {
                adDismissedListener.onAdDismissed();
              }
            }

            @Override
            public void onAdShowedFullScreenContent() {
              isShowingAd = true;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
              // Drops the failed ad, loads a fresh one and lets waiting callers go on.
              onAdDismissedFullScreenContent();
            }


          };
        // Shows over the activity last recorded by the start and resume callbacks.
        appOpenAd.show(currentActivity, fullScreenContentCallback);

    } else {
        LogUtils.logDebug(TAG,"Can not show ad.");
      // If an ad is already loaded, for example while one is showing, loadAd returns at once
      // without a new request.
      loadAd();
    }
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

  @Override
  public void onActivityPaused(@NonNull Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {}

  @Override
  public void onActivityStopped(@NonNull Activity activity) {}

}

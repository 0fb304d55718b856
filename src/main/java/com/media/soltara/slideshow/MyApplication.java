/*
 * Sets up process-wide state when the app starts. It installs multidex as the base context
 * attaches. onCreate then publishes the instance, reads the remove-ads preference, starts the
 * Mobile Ads SDK and builds the shared app-open ad manager. Both static getters return null until
 * onCreate has run.
 */
package com.media.soltara.slideshow;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.media.soltara.slideshow.util.AppOpenManager;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

public class MyApplication extends Application {

   private static MyApplication instance;
   private static AppOpenManager appOpenManager;
   public static boolean adsEnabled = true;

   public static MyApplication getInstance() {
      return instance;
   }

   public static AppOpenManager getAppOpenManager() {
      return appOpenManager;
   }

   @Override
   protected void attachBaseContext( Context base) {
      super.attachBaseContext(base);
      MultiDex.install(base);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
      // Ads stay on unless the stored flag is true. A missing preference defaults to false, which
      // keeps ads enabled.
      adsEnabled = !PreferenceStore.getBooleanValue(this, "pref_remove_ads", false);
      MobileAds.initialize(this, initializationStatus -> {});
      appOpenManager = new AppOpenManager(this, getString(R.string.ad_app_open_id));
   }
}

/*
 * Hosts the app's single fragment container and sets up the native renderer, analytics, remote
 * config, billing and ads when it is created. onCreate starts the renderer and remote config
 * before it reads the video preset. It then creates the billing manager: connecting triggers the
 * price queries, and each purchase update rewrites the unlock preferences and the shared
 * MyApplication.adsEnabled flag. That flag later decides whether the ad paths run in
 * applyPremiumState, showInterstitial and onBackPressed. onStart reloads the shared media folder
 * lists in the background, and onDestroy empties those lists and releases the database and ad
 * singletons.
 */
package com.media.soltara.slideshow.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bsoft.core.AdManager;
import com.bsoft.core.InterstitialHelper;
import com.bsoft.core.NativeAdHelper;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.LogUtils;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.media.soltara.slideshow.util.SignatureHashHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.jninative.XRender;

import java.util.List;

import app.media.BillingManager;
import app.media.Photo;
import app.media.SkuIds;
import app.media.SlideshowDatabase;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code the photo editor is launched with; onActivityResult ignores any result that
     * carries a different code.
     */
    public static final int REQUEST_PHOTO_EDIT = 1222;
    private static final String TAG = MainActivity.class.getSimpleName();
    private BillingManager billing;
    private NativeAdHelper nativeAdHelper;

    /**
     * Stores each returned product's price in preferences, keyed by its SKU id, so prices can be
     * read later without asking billing again. Nothing is stored when the response is not OK or
     * the list is null, and a repeated SKU overwrites the earlier price.
     */
    private void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
        if (result.getResponseCode() == BillingResponseCode.OK && skuDetails != null) {
            for (SkuDetails skuDetail : skuDetails) {
                PreferenceStore.saveStringPreference(this, skuDetail.getSku(), skuDetail.getPrice());
                LogUtils.logDebug(TAG, "Got a SKU: " + skuDetail.getSku() + " - " + skuDetail.getPrice());
            }
        }
    }

    /**
     * Reloads the shared image and video folder lists on a pool thread. A list is reloaded only if
     * it already has entries, so an empty list stays empty here. The old list object is cleared
     * before the new one is assigned, so anyone still holding it sees it empty.
     */
    private void refreshCaches() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (MediaUtils.imageFolders.size() > 0) {
                    MediaUtils.imageFolders.clear();
                    MediaUtils.imageFolders = MediaUtils.loadImageFolders(MainActivity.this);
                }

                if (MediaUtils.videoFolders.size() > 0) {
                    MediaUtils.videoFolders.clear();
                    MediaUtils.videoFolders = MediaUtils.loadVideoFolders(MainActivity.this);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Runs once billing connects; in-app and subscription products are queried separately, and
     * each result goes to onSkuDetailsResponse.
     */
    private void queryAllSkus() {
        SkuDetailsResponseListener listener = this::onSkuDetailsResponse;
        billing.querySkuDetails("inapp", SkuIds.getSkus("inapp"), listener);
        billing.querySkuDetails("subs", SkuIds.getSkus("subs"), listener);

        // Premium SKUs are queried as in-app products through the same listener, so their prices
        // land in the same preference keys.
        List<String> premiumSkus = SkuIds.getPremiumSkus();
        billing.querySkuDetails("inapp", premiumSkus, listener);
    }

    private void setupBilling() {
        // onConnected fetches prices, onError ignores the failure, and onPurchasesUpdated rebuilds
        // entitlements from the purchase list it is given.
        billing = new BillingManager(this, new BillingManager.Listener() {
            @Override
            public void onConnected() {
                queryAllSkus();
            }

            @Override
            public void onError(String message, int code) {

            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                LogUtils.logInfo(TAG, "onPurchasesUpdated");
                //update state product
                PreferenceStore.setPremiumUnlocked(MainActivity.this, false);
                MyApplication.adsEnabled = true;
                for (Purchase purchase : purchases) {
                    LogUtils.logDebug(TAG, "sku " + purchase.getSku());
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                    // Each known SKU sets its own flag; the six premium SKUs share one branch that
                    // also turns ads off. An unknown SKU matches no case and changes nothing.
                    switch (purchase.getSku()) {
                        case "com.slideshow.iap.remove_ads":
                            PreferenceStore.saveBoolean(MainActivity.this, "pref_remove_ads", true);
                            MyApplication.adsEnabled = false;
                            break;
                        case "com.slideshow.iap.buy_premium":
                        case "com.slideshow.iap.sub_1month":
                        case "com.slideshow.iap.sub_12month":
                        case "com.slideshow.iap.buy_premium.off_10":
                        case "com.slideshow.iap.buy_premium.off_20":
                        case "com.slideshow.iap.buy_premium.off_30":
                            PreferenceStore.setPremiumUnlocked(MainActivity.this, true);
                            MyApplication.adsEnabled = false;
                            break;
                        case "com.slideshow.iap.remove_watermark":
                            PreferenceStore.saveBoolean(MainActivity.this, "pref_remove_watermark", true);
                            break;

                        case "com.slideshow.iap.unlock_all_video_resolution":
                            PreferenceStore.saveBoolean(MainActivity.this, "pref_unlock_video_resolution", true);
                            break;

                        case "com.slideshow.iap.unlock_all_transition":
                            PreferenceStore.saveBoolean(MainActivity.this, "pref_unlock_all_transition", true);
                            break;
                    }
                }

                //check if all iap unlocked
                if (MediaUtils.isAllUnlocked(MainActivity.this)) {
                    // With every item unlocked, pref_premium is set, so the caps below are
                    // skipped.
                    PreferenceStore.saveBoolean(MainActivity.this, "pref_premium", true);
                }

                //cap premium-only settings for non-premium users
                if (!PreferenceStore.getBooleanValue(MainActivity.this, "pref_premium", false)) {
                    //video bitrate >= 110 => force select to 30
                    if (PreferenceStore.getVideoBitrate(MainActivity.this) >= 110) {
                        // Example: a saved bitrate of 120 is not premium and becomes 30, while 100
                        // is kept as it is.
                        PreferenceStore.setVideoBitrate(MainActivity.this, 30);
                    }
                    //transition duration >= 11 => force select to 3
                    if (PreferenceStore.getTransitionDuration(MainActivity.this) >= 11) {
                        PreferenceStore.setTransitionDuration(MainActivity.this, 3);
                    }
                    //frame rate >= 70 => force select to 30
                    if (PreferenceStore.getVideoFrameRate(MainActivity.this) >= 70) {
                        PreferenceStore.setVideoFrameRate(MainActivity.this, 30);
                    }
                }

                // The interstitial is reloaded only when no purchase in the list turned ads off.
                if (MyApplication.adsEnabled) {
                    //reload interstitial
                    InterstitialHelper.loadInterstitial(MainActivity.this, RemoteConfigHelper.getFullAdmobIdA());
                }
            }
        });
    }

    /**
     * Preloads the interstitial when ads are on; it is called only on the onCreate paths that skip
     * the splash screen.
     */
    private void applyPremiumState() {
        if (MyApplication.adsEnabled) {
            InterstitialHelper.loadInterstitial(this, RemoteConfigHelper.getFullAdmobIdA());
        }
    }

    /**
     * With ads on, updates the badge count either every time (remote flag set) or when the current
     * millisecond time is even, which is about half the calls; it does nothing else.
     */
    public void showInterstitial() {
        if (!MyApplication.adsEnabled) return;
        boolean alwaysShowFull = RemoteConfigHelper.isAlwaysShowFullAds();

        if (alwaysShowFull || System.currentTimeMillis() % 2 == 0) {

            MediaUtils.updateBadgeCount(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PHOTO_EDIT) {
            // Result 412 with data means the editor saved an image. The image is stored in the
            // database with the current time, a toast is shown, and SaveImageFragment replaces the
            // current screen on the back stack, so back returns to that screen. Result 412 with
            // null data only logs the saving event.
            if (resultCode == 412) {
                AnalyticsTracker.logEvent("photo_editor_saving");
                if (data != null) {
                    String path = data.getStringExtra("image_output_path");
                    String title = data.getStringExtra("image_output_title");
                    Photo photo = new Photo();
                    photo.path = path;
                    photo.title = title;
                    photo.createdAt = System.currentTimeMillis();
                    SlideshowDatabase.getInstance(this).insertPhoto(this, photo);
                    AnalyticsTracker.logEvent("photo_editor_save_done");
                    Toast.makeText(this, getResources().getString(R.string.save_image_success),
                            Toast.LENGTH_SHORT).show();

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_layout, SaveImageFragment.newInstance(photo.path))
                            .addToBackStack(null)
                            .commit();
                }
            } else if (resultCode == 413) {
                // Result 413 logs both the saving and the failure events; any other result code is
                // ignored.
                AnalyticsTracker.logEvent("photo_editor_saving");
                AnalyticsTracker.logEvent("photo_editor_save_fail");
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.main_layout);
        // A BaseFragment handles its own back press, and the splash screen swallows it. With ads
        // enabled and the exit ad ready, back goes through the ad; otherwise the activity finishes.
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            baseFragment.goBack();
        } else if (!(fragment instanceof SplashFragment)) {
            // nativeAdHelper is built in onCreate, with this::finish passed to its builder.
            if (MyApplication.adsEnabled && nativeAdHelper.isAdReady()) {
                nativeAdHelper.showDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts the renderer, then registers it with the app key and this package's SHA1
        // signature hash, before the preset is set.
        XRender.init(this);
        String hashSignature = SignatureHashHelper.getSignatureHash(this, "SHA1");
        XRender.registerApp(getString(R.string.app_key), hashSignature);
        AnalyticsTracker.init(this);

        RemoteConfigHelper.initRemoteConfig(this);
        // Remote config is set up first because its default preset is used when the user has none
        // stored. The value is lowercased before it reaches the encoder.
        String x264Preset = PreferenceStore.getVideoPreset(this, RemoteConfigHelper.getDefaultVideoPreset()).toLowerCase();
        XRender.setX264Preset(x264Preset);

        setupBilling();

        // The helper hides ads if adsEnabled is false at this point.
        nativeAdHelper = new NativeAdHelper.Builder(this, getString(R.string.ad_native_id), this::finish)
                .setShowDoNotShowAgain(RemoteConfigHelper.isDisplayDoNotShowAgain())
                .setHideAds(!MyApplication.adsEnabled)
                .setAutoLoad(true)
                .build();

        Intent startIntent = getIntent();
        boolean shouldOpenHome = startIntent.getBooleanExtra("start_home", false);

        if (savedInstanceState != null) {
            // Restored fragments come back by themselves; adding the first screen again would stack a copy.
        } else if (shouldOpenHome) {
            applyPremiumState();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.main_layout, new HomeHubFragment())
                    .commit();
        } else {
            // Without the start_home extra, a running export service opens the home screen with
            // SaveActivity on top; otherwise the splash screen is shown first.
            boolean isExporting = MediaUtils.isExportServiceRunning(this);
            if (isExporting) {
                applyPremiumState();

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.main_layout, new HomeHubFragment())
                        .commit();

                //open save activity
                Intent saveIntent = new Intent(this, SaveActivity.class);
                startActivity(saveIntent);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.main_layout, new SplashFragment())
                        .commit();
            }
        }

        AnalyticsTracker.logEvent("on_main_activity");
    }

    @Override
    protected void onDestroy() {
        // The static lists and singletons outlive the activity, so they are emptied and released
        // before the superclass teardown.
        MediaUtils.imageFolders.clear();
        MediaUtils.videoFolders.clear();
        SlideshowDatabase.resetInstance();
        InterstitialHelper.release();

        AdManager.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //refresh cache data
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // No refresh runs while a selection screen is showing, because the background reload
        // clears the lists that screen displays.
        if (!(fragment instanceof SlideshowSelectFragment) &&
                !(fragment instanceof SelectVideoFragment)) {
            refreshCaches();
        }
    }

}

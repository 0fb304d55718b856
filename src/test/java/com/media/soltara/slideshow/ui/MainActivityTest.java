/*
 * Launches MainActivity and checks the splash-to-home flow, the entitlements rebuilt from billing,
 * and Back handling. The static helpers here are also used by the other screen tests: startToHome
 * runs AsyncTasks inline and advances the main looper 3 s so the splash has moved on; idle
 * advances the paused looper; top reads the fragment in main_layout. Test purchases are set on
 * BillingClient before launch and cleared in tearDown, along with the database, so no entitlement
 * leaks between tests.
 */
package com.media.soltara.slideshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import app.media.SlideshowDatabase;

/** The app starts to the home hub, rebuilds entitlement once billing connects, Back on home. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Reads the "slideshow" preferences file directly, so tests check the raw stored flags.
        return context().getSharedPreferences("slideshow", Context.MODE_PRIVATE);
    }

    /** Launches the app as a user does and waits until the splash has moved on. */
    public static MainActivity startToHome() {
        // AsyncTasks run on the calling thread, so their background work finishes during setup
        // instead of waiting on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3000 ms goes past the splash's wait; the Back test shows that 2000 ms is enough for an
        // ad-free user.
        idle(3000);
        return activity;
    }

    static void idle(long ms) {
        // idleFor moves the paused clock forward by ms and runs the tasks due by then; the idle
        // that follows runs whatever those tasks posted with no delay, so idle(0) just drains the
        // queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment top(MainActivity activity) {
        // The fragment currently in the main_layout container, i.e. the screen on top.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    @After
    public void tearDown() {
        // Both purchase lists are emptied so a purchase set by one test grants nothing in the
        // next.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.emptyList());
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, Collections.emptyList());
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void appStartsToHomeHub() {
        MainActivity activity = startToHome();
        assertNotNull(MyApplication.getAppOpenManager());
        assertTrue(top(activity) instanceof HomeHubFragment);
        for (int id : new int[]{R.id.btn_slideshow, R.id.btn_studio, R.id.btn_draft, R.id.btn_edit_photo,
                R.id.btn_edit_video, R.id.btn_video_frame, R.id.btn_premium, R.id.btn_setting, R.id.btn_ads}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // No native ad could load, so the home ad view stays hidden; the launch was counted.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(2, PreferenceStore.getOpenAppCount(activity));
    }

    @Test
    public void unpaidUserLosesStoredFlagsAndPremiumOnlySettings() {
        // Flags and premium-only values are stored before launch with no purchase on record, so
        // billing reports nothing owned.
        PreferenceStore.setPremiumUnlocked(context(), true);
        PreferenceStore.setVideoBitrate(context(), 150);
        PreferenceStore.setTransitionDuration(context(), 15);
        PreferenceStore.setVideoFrameRate(context(), 120);

        MainActivity activity = startToHome();

        for (String key : new String[]{"pref_premium", "pref_remove_ads", "pref_remove_watermark",
                "pref_unlock_all_transition", "pref_unlock_video_resolution"}) {
            assertFalse(key, prefs().getBoolean(key, true));
        }
        assertTrue(MyApplication.adsEnabled);
        // 150, 15 and 120 are replaced by 30, 3 and 30 once the user is found unpaid.
        assertEquals(30, PreferenceStore.getVideoBitrate(activity));
        assertEquals(3, PreferenceStore.getTransitionDuration(activity));
        assertEquals(30, PreferenceStore.getVideoFrameRate(activity));
    }

    @Test
    public void ownedPurchaseGrantsItsFlagButPendingOneDoesNot() {
        // One owned and one pending in-app purchase: only the owned SKU's flag is expected to be
        // set.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Arrays.asList(
                new Purchase("com.slideshow.iap.remove_ads", Purchase.PurchaseState.PURCHASED),
                new Purchase("com.slideshow.iap.buy_premium", Purchase.PurchaseState.PENDING)));
        PreferenceStore.setVideoBitrate(context(), 150);

        startToHome();

        assertTrue(prefs().getBoolean("pref_remove_ads", false));
        assertFalse(MyApplication.adsEnabled);
        assertFalse(prefs().getBoolean("pref_premium", false));
        // The bitrate still drops to 30 because remove_ads alone does not grant premium.
        assertEquals(30, PreferenceStore.getVideoBitrate(context()));
    }

    @Test
    public void subscriptionGrantsPremiumAndKeepsPremiumSettings() {
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, Collections.singletonList(
                new Purchase("com.slideshow.iap.sub_1month", Purchase.PurchaseState.PURCHASED)));
        // A frame rate of 120 is kept because the subscription grants premium.
        PreferenceStore.setVideoFrameRate(context(), 120);

        startToHome();

        assertTrue(prefs().getBoolean("pref_premium", false));
        assertTrue(prefs().getBoolean("pref_unlock_video_resolution", false));
        assertFalse(MyApplication.adsEnabled);
        assertEquals(120, PreferenceStore.getVideoFrameRate(context()));
    }

    @Test
    public void backIsSwallowedBySplashAndLeavesTheAppFromHome() {
        // An ad-free user sees the splash for 2 s (nothing to wait for, nothing to skip it).
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.singletonList(
                new Purchase("com.slideshow.iap.remove_ads", Purchase.PurchaseState.PURCHASED)));
        // The flag is stored as well as bought, so this launch takes the ad-free splash path
        // described above.
        PreferenceStore.saveBoolean(context(), "pref_remove_ads", true);
        // Launched without startToHome so that the splash is still on top for the first Back.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(top(activity) instanceof SplashFragment);
        activity.onBackPressed();
        // Back during the splash is ignored and the activity keeps running.
        assertFalse(activity.isFinishing());

        // After 2 s the splash hands over to home, where Back finishes the activity.
        idle(2000);
        assertTrue(top(activity) instanceof HomeHubFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesAScreenOpenedFromHome() {
        MainActivity activity = startToHome();
        // Premium opens on top of home, and Back pops it without finishing the activity.
        activity.findViewById(R.id.btn_premium).performClick();
        idle(0);
        assertTrue(top(activity) instanceof PremiumFragment);

        activity.onBackPressed();
        idle(0);
        assertTrue(top(activity) instanceof HomeHubFragment);
        assertFalse(activity.isFinishing());
    }
}

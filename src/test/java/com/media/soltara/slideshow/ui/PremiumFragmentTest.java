/*
 * Robolectric tests of the premium screen, reached from the home hub with startToHome and the home
 * premium button. They cover cached price text, a buy that stays unpaid, purchases marked through
 * BillingClient.setTestPurchases, and the rewarded-video unlock together with its expiry. The
 * unlock is driven through a menu item that opens a dialog, and its state is read back through
 * PreferenceStore and the menu item's visibility. Test purchases and the database singleton are
 * reset after each test, because both are static.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.MainActivityTest.idle;
import static com.media.soltara.slideshow.ui.MainActivityTest.prefs;
import static com.media.soltara.slideshow.ui.MainActivityTest.startToHome;
import static com.media.soltara.slideshow.ui.MainActivityTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import app.media.SlideshowDatabase;

/** The premium screen over the unpaid billing stand-in, and the rewarded unlock. */
@RunWith(RobolectricTestRunner.class)
public class PremiumFragmentTest {
    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MainActivity activity;

    /**
     * Goes through the home button, so the screen is built the way the app builds it, and returns
     * the top fragment as the premium screen.
     */
    private PremiumFragment openPremium() {
        activity = startToHome();
        activity.findViewById(R.id.btn_premium).performClick();
        idle(0);
        return (PremiumFragment) top(activity);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Dialog openUnlockDialog() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_unlock_feature, 0);
        idle(0);
        // The unlock action opens a dialog, and the latest dialog the shadow knows of is that
        // sheet.
        return ShadowDialog.getLatestDialog();
    }

    private boolean unlockItemVisible() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_unlock_feature).isVisible();
    }

    @After
    public void tearDown() {
        // Purchases set by one test would otherwise show up in the next test's billing queries.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.emptyList());
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void showsCachedPricesAndABuyEndsUnpaid() {
        // Prices saved under the product ids are shown even though billing returns no product
        // details.
        PreferenceStore.saveString(MainActivityTest.context(), "com.slideshow.iap.remove_ads", "$1.99");
        PreferenceStore.saveString(MainActivityTest.context(), "com.slideshow.iap.unlock_all_transition", "$2.49");
        openPremium();
        assertEquals("$1.99", text(activity.getWindow().getDecorView(), R.id.price_remove_ads));
        assertEquals("$2.49", text(activity.getWindow().getDecorView(), R.id.price_unlock_transition));
        assertEquals(View.GONE, visibility(R.id.bought_premium));

        activity.findViewById(R.id.btn_buy_remove_ads).performClick();
        activity.findViewById(R.id.buy_premium).performClick();
        idle(0);
        // The buy ends in the "not available" toast, and neither the remove-ads flag nor the
        // premium flag is set, so the buy button stays visible.
        assertEquals("This product is not available right now.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("pref_remove_ads", false));
        assertFalse(prefs().getBoolean("pref_premium", false));
        assertEquals(View.VISIBLE, visibility(R.id.btn_buy_remove_ads));

        // The carousel moves on by itself.
        idle(1500);
        // After the idle(1500) call, the carousel is on its second page without any touch.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void aTestMarkedPurchaseShowsTheBoughtViews() {
        // One purchased premium product switches every section to its bought view and hides the
        // unlock menu item.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.singletonList(
                new Purchase("com.slideshow.iap.buy_premium", Purchase.PurchaseState.PURCHASED)));
        openPremium();
        assertEquals(View.VISIBLE, visibility(R.id.bought_premium));
        assertEquals(View.GONE, visibility(R.id.buy_premium));
        assertEquals(View.GONE, visibility(R.id.subs_monthly));
        assertEquals(View.VISIBLE, visibility(R.id.bought_unlock_resolutions));
        assertEquals(View.GONE, visibility(R.id.btn_buy_remove_watermark));
        assertFalse(unlockItemVisible());
    }

    @Test
    public void watchingTheRewardedVideoUnlocksAllFeaturesForSevenDays() throws Exception {
        PremiumFragment premium = openPremium();
        // The private rewardAd field is replaced through reflection with an ad that reports itself
        // loaded. Its show() calls opened, earned and closed in order, all synchronously.
        Field field = PremiumFragment.class.getDeclaredField("rewardAd");
        field.setAccessible(true);
        field.set(premium, new RewardedAd(activity, "test") {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show(Activity host, RewardedAdCallback callback) {
                callback.onRewardedAdOpened();
                callback.onUserEarnedReward(new RewardItem() {});
                callback.onRewardedAdClosed();
            }
        });

        Dialog dialog = openUnlockDialog();
        assertEquals("Watch a video to unlock all features for 7 days.", text(dialog.getWindow().getDecorView(), R.id.text_msg));
        dialog.findViewById(R.id.btn_watch_ads).performClick();
        idle(0);

        // Earning the reward stores the unlock. The toast confirms it, the menu item hides, and
        // the dialog closes.
        assertTrue(PreferenceStore.isFeatureUnlocked(activity));
        assertEquals("All features unlocked for 7 days.", ShadowToast.getTextOfLatestToast());
        assertFalse(unlockItemVisible());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withNoAdTheUserIsToldWhy() {
        openPremium();
        openUnlockDialog().findViewById(R.id.btn_watch_ads).performClick();
        // The first attempt uses the screen's own ad, which has not loaded, so the user gets the
        // "could not load" toast.
        assertEquals("Could not load the video. Please try again.", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the attempt stops at the no-internet message, and nothing is
        // unlocked.
        shadowOf(cm).setActiveNetworkInfo(null);
        openUnlockDialog().findViewById(R.id.btn_watch_ads).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.isFeatureUnlocked(activity));
    }

    @Test
    public void theUnlockEndsAfterTheConfiguredDays() {
        // The stored start time is 8 days back, one day past the 7-day unlock. Opening the screen
        // clears it to 0 and shows the unlock item again.
        PreferenceStore.setUnlockFeatureStartTime(MainActivityTest.context(), System.currentTimeMillis() - 8 * DAY);
        openPremium();
        assertTrue(unlockItemVisible());
        assertEquals(0, prefs().getLong("pref_unlock_feature_start_time", -1));
    }

    @Test
    public void closeButtonReturnsToHome() {
        openPremium();
        activity.findViewById(R.id.btn_clear).performClick();
        idle(0);
        // Closing brings the home hub back to the top.
        assertTrue(top(activity) instanceof HomeHubFragment);
    }
}

/*
 * Shows the purchase screen for single feature unlocks, subscriptions and a premium unlock, plus a
 * rewarded ad that unlocks features for a limited time. setupViews binds the views, restores the
 * bought state saved in PreferenceStore, and starts billing. Once billing connects, queryPurchases
 * requests product details, and onSkuDetailsResponse caches them and fills in the prices.
 * onPurchasesUpdated then rebuilds the saved flags and what is visible from the current purchase
 * list. Buy clicks launch a purchase with the cached SkuDetails. A ViewPager shows four promo
 * slides, advanced by a Handler loop that is posted in onResume and removed in onStop.
 */
package com.media.soltara.slideshow.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.LogUtils;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import app.media.BillingManager;
import app.media.SkuIds;

/**
 * The fragment is the click listener for every buy view, and onClick maps each view id to the
 * SkuDetails cached for it.
 */
public class PremiumFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = PremiumFragment.class.getSimpleName();
    private BillingManager billingManager;
    private View buyRemoveAdsButton;
    private View boughtRemoveAdsView;
    private View layoutRemoveAd;
    private View buyRemoveWatermarkButton;
    private View boughtRemoveWatermarkView;
    private View buyTransitionButton;
    private View boughtTransitionsView;
    private View buyResolutionButton;
    private View boughtResolutionsView;
    private TextView priceRemoveAdsText;
    private TextView priceRemoveWatermarkText;
    private TextView priceTransitionText;
    private TextView priceResolutionText;
    /**
     * The page the slide loop shows; after each tick it is always between 0 and PAGE_COUNT - 1.
     */
    private int slideIndex = 0;
    private android.os.Handler slideHandler = new Handler();
    /**
     * Moves forward one page every 1500 ms and wraps around: from page 3 the increment gives 4,
     * which equals PAGE_COUNT, so the index goes back to 0. It reads viewPager, so it must only
     * run after setupViews has assigned it.
     */
    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            slideIndex++;
            if (slideIndex == PAGE_COUNT) {
                slideIndex = 0;
            }
            viewPager.setCurrentItem(slideIndex);
            // Posting itself again is what keeps the loop going; only removeCallbacks in onResume
            // or onStop stops it.
            slideHandler.postDelayed(this, 1500);
        }
    };
    /**
     * Must equal the length of titleIds and iconIds in SlidePagerAdapter, because instantiateItem
     * indexes both arrays by position.
     */
    private static final int PAGE_COUNT = 4;
    private View boughtPremiumView;
    private View buyPremiumView;
    private Menu toolbarMenu;
    private View subsMonthlyView;
    private View subsYearlyView;
    private View unlimitedFeaturesView;
    private TextView priceMonthlyText;
    private TextView priceYearlyText;
    private TextView pricePremiumText;
    private ViewPager viewPager;
    /**
     * Set only by newInstance(callback). When it is present, goBack calls onReady instead of
     * updating PreviewActivity.
     */
    private PreviewTransitionFragment.PreviewCallback callback;
    /**
     * Null when pref_premium is true, since createRewardAd then returns null, and also when
     * setupViews skips the preload. It is replaced after a failed load attempt and after an ad
     * closes without unlocking.
     */
    private RewardedAd rewardAd;

    /**
     * These stay null until onSkuDetailsResponse sees a matching product id, and onClick passes
     * them on unchecked.
     */
    private SkuDetails premiumSku;                // buy_premium
    private SkuDetails removeAdsSku;              // remove_ads
    private SkuDetails removeWatermarkSku;        // remove_watermark
    private SkuDetails transitionSku;             // unlock_all_transition
    private SkuDetails resolutionSku;             // unlock_all_video_resolution
    private SkuDetails monthlySku;                // SUBS com.slideshow.iap.sub_1month
    private SkuDetails yearlySku;                 // SUBS com.slideshow.iap.sub_12month

    /**
     * Only the unlock action does anything here, by opening the unlock dialog; false is returned
     * for every item.
     */
    private boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_unlock_feature) {
            showUnlockDialog();
        }
        return false;
    }

    /**
     * Prices and purchases are requested from onConnected, so nothing is queried before the
     * billing connection is up.
     */
    private void setupBilling() {
        billingManager = new BillingManager(requireActivity(), new BillingManager.Listener() {
            @Override
            public void onConnected() {
                queryPurchases();
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                LogUtils.logInfo(TAG, "onPurchasesUpdated");
                // The callback can arrive after the fragment is detached, and requireContext would
                // then throw IllegalStateException.
                if (!isAdded()) {
                    return;
                }
                // The premium flag and the ad switch are reset first and then derived again from
                // the list, so a premium purchase that is no longer listed turns ads back on. The
                // single-item flags are only ever set to true here, never cleared.
                PreferenceStore.setPremiumUnlocked(requireContext(), false);
                MyApplication.adsEnabled = true;
                for (Purchase purchase : purchases) {
                    LogUtils.logDebug(TAG, "sku " + purchase.getSku());
                    // Purchases in any state other than PURCHASED, pending ones included, unlock
                    // nothing.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    switch (purchase.getSku()) {
                        case "com.slideshow.iap.remove_ads":
                            PreferenceStore.saveBoolean(requireContext(), "pref_remove_ads", true);
                            MyApplication.adsEnabled = false;
                            buyRemoveAdsButton.setVisibility(View.GONE);
                            boughtRemoveAdsView.setVisibility(View.VISIBLE);
                            break;
                        case "com.slideshow.iap.remove_watermark":
                            PreferenceStore.saveBoolean(requireContext(), "pref_remove_watermark", true);
                            buyRemoveWatermarkButton.setVisibility(View.GONE);
                            boughtRemoveWatermarkView.setVisibility(View.VISIBLE);
                            break;
                        case "com.slideshow.iap.unlock_all_transition":
                            PreferenceStore.saveBoolean(requireContext(), "pref_unlock_all_transition", true);
                            buyTransitionButton.setVisibility(View.GONE);
                            boughtTransitionsView.setVisibility(View.VISIBLE);
                            break;
                        case "com.slideshow.iap.unlock_all_video_resolution":
                            PreferenceStore.saveBoolean(requireContext(), "pref_unlock_video_resolution", true);
                            buyResolutionButton.setVisibility(View.GONE);
                            boughtResolutionsView.setVisibility(View.VISIBLE);
                            break;

                        // Either subscription or any premium variant unlocks everything: it sets
                        // the premium flag, turns ads off, marks every single item as bought and
                        // hides all offers and the menu action.
                        case "com.slideshow.iap.sub_1month":
                        case "com.slideshow.iap.sub_12month":
                        case "com.slideshow.iap.buy_premium.off_10":
                        case "com.slideshow.iap.buy_premium.off_20":
                        case "com.slideshow.iap.buy_premium.off_30":
                        case "com.slideshow.iap.buy_premium":
                            PreferenceStore.setPremiumUnlocked(requireContext(), true);
                            MyApplication.adsEnabled = false;
                            subsMonthlyView.setVisibility(View.GONE);
                            subsYearlyView.setVisibility(View.GONE);
                            unlimitedFeaturesView.setVisibility(View.GONE);
                            buyRemoveAdsButton.setVisibility(View.GONE);
                            boughtRemoveAdsView.setVisibility(View.VISIBLE);
                            layoutRemoveAd.setVisibility(View.GONE);
                            buyRemoveWatermarkButton.setVisibility(View.GONE);
                            boughtRemoveWatermarkView.setVisibility(View.VISIBLE);
                            buyTransitionButton.setVisibility(View.GONE);
                            boughtTransitionsView.setVisibility(View.VISIBLE);
                            buyResolutionButton.setVisibility(View.GONE);
                            boughtResolutionsView.setVisibility(View.VISIBLE);
                            buyPremiumView.setVisibility(View.GONE);
                            boughtPremiumView.setVisibility(View.VISIBLE);
                            toolbarMenu.findItem(R.id.action_unlock_feature).setVisible(false);
                            break;
                    }
                }
                // If MediaUtils.isAllUnlocked returns true, for example after all four single
                // items were bought separately, pref_premium is written as true and the offers are
                // hidden as they would be after a premium purchase.
                if (MediaUtils.isAllUnlocked(requireContext())) {
                    PreferenceStore.saveBoolean(requireContext(), "pref_premium", true);
                    subsMonthlyView.setVisibility(View.GONE);
                    subsYearlyView.setVisibility(View.GONE);
                    buyPremiumView.setVisibility(View.GONE);
                    unlimitedFeaturesView.setVisibility(View.GONE);
                    toolbarMenu.findItem(R.id.action_unlock_feature).setVisible(false);
                }

                // When pref_premium is false, the bundle offers are shown again. Each single item
                // whose flag is false goes back to its buy button, which undoes any bought view
                // that setupViews restored earlier.
                if (!PreferenceStore.getBooleanValue(requireContext(), "pref_premium", false)) {
                    subsMonthlyView.setVisibility(View.VISIBLE);
                    subsYearlyView.setVisibility(View.VISIBLE);
                    buyPremiumView.setVisibility(View.VISIBLE);
                    unlimitedFeaturesView.setVisibility(View.VISIBLE);
                    if (!PreferenceStore.getBooleanValue(requireContext(), "pref_remove_ads", false)) {
                        buyRemoveAdsButton.setVisibility(View.VISIBLE);
                        boughtRemoveAdsView.setVisibility(View.GONE);
                    }
                    if (!PreferenceStore.getBooleanValue(requireContext(), "pref_remove_watermark", false)) {
                        buyRemoveWatermarkButton.setVisibility(View.VISIBLE);
                        boughtRemoveWatermarkView.setVisibility(View.GONE);
                    }
                    if (!PreferenceStore.getBooleanValue(requireContext(), "pref_unlock_all_transition", false)) {
                        buyTransitionButton.setVisibility(View.VISIBLE);
                        boughtTransitionsView.setVisibility(View.GONE);
                    }
                    if (!PreferenceStore.getBooleanValue(requireContext(), "pref_unlock_video_resolution", false)) {
                        buyResolutionButton.setVisibility(View.VISIBLE);
                        boughtResolutionsView.setVisibility(View.GONE);
                    }
                }
            }

            // Billing errors change nothing, so the screen keeps the state restored from
            // preferences.
            @Override
            public void onError(String debugMessage, int responseCode) {
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so only Cancel or Watch closes it; Watch also dismisses it
     * through onWatchAdClick.
     */
    private void showUnlockDialog() {
        View unlock_view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_unlock_feature, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(unlock_view);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
        }

        TextView msg = unlock_view.findViewById(R.id.text_msg);
        // Every "7" in the message is replaced with the configured day count; if
        // RemoteConfigHelper returns 3, each "7" becomes "3".
        msg.setText(getString(R.string.msg_unlock_all_features).replace("7", RemoteConfigHelper.getUnlockAllFeatureDay() + ""));

        unlock_view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        unlock_view.findViewById(R.id.btn_watch_ads).setOnClickListener(view -> {
            onWatchAdClick(dialog, view);
        });

        dialog.show();
        AnalyticsTracker.logEvent("show_dialog_unlock_feature");

    }

    private void onNavigationClick(View view) {
        goBack();
    }

    public static PremiumFragment newInstance() {
        return new PremiumFragment();
    }

    /**
     * One listener is shared by all three queries, so each call may carry any subset of the
     * products. Each product is matched by its id, cached and shown with its localized price. A
     * response that is not OK, or has a null list, is ignored, and the price text read from
     * preferences stays on screen.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (!isAdded()) {
            return;
        }
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                LogUtils.logDebug(TAG, "Got a SKU: " + skuDetails.getSku() + " - " + skuDetails.getPrice());
                // Ids not listed here, such as the buy_premium.off_ variants that
                // onPurchasesUpdated accepts, are logged and dropped.
                switch (skuDetails.getSku()) {
                    case "com.slideshow.iap.remove_watermark":
                        removeWatermarkSku = skuDetails;
                        priceRemoveWatermarkText.setText(skuDetails.getPrice());
                        break;
                    case "com.slideshow.iap.remove_ads":
                        removeAdsSku = skuDetails;
                        priceRemoveAdsText.setText(skuDetails.getPrice());
                        break;
                    case "com.slideshow.iap.buy_premium":
                        premiumSku = skuDetails;
                        pricePremiumText.setText(skuDetails.getPrice());
                        break;
                    case "com.slideshow.iap.unlock_all_transition":
                        transitionSku = skuDetails;
                        priceTransitionText.setText(skuDetails.getPrice());
                        break;
                    case "com.slideshow.iap.unlock_all_video_resolution":
                        resolutionSku = skuDetails;
                        priceResolutionText.setText(skuDetails.getPrice());
                        break;
                    case "com.slideshow.iap.sub_1month":
                        monthlySku = skuDetails;
                        priceMonthlyText.setText(skuDetails.getPrice());
                        break;
                    case "com.slideshow.iap.sub_12month":
                        yearlySku = skuDetails;
                        priceYearlyText.setText(skuDetails.getPrice());
                        break;
                }
            }
        }
    }

    /**
     * Shows the ad only if one is already loaded. Otherwise, with a network connection, it starts
     * a new load and tells the user the load failed, so the user has to tap again later. Without a
     * network it only shows the no-connection toast. The dialog is dismissed in every case.
     */
    private void onWatchAdClick(Dialog dialog, View view) {
        if (rewardAd != null && rewardAd.isLoaded()) {
            showRewardAd();
        } else {
            if (MediaUtils.isNetworkConnected(getContext())) {
                Toast.makeText(getContext(), R.string.msg_load_reward_ad_fail, Toast.LENGTH_SHORT).show();
                rewardAd = createRewardAd();
            } else {
                Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
        dialog.dismiss();
    }

    private void onClearButtonClick(View view) {
        goBack();
    }

    /**
     * Sends three separate queries through the same listener: regular products, subscriptions, and
     * the premium ids as INAPP. The code does not depend on the order of the responses, because
     * each one fills only the fields for its own ids.
     */
    private void queryPurchases() {
        SkuDetailsResponseListener skuListener = (billingResult, skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList);
        List<String> skuList = SkuIds.getSkus(BillingClient.SkuType.INAPP);
        billingManager.querySkuDetails(BillingClient.SkuType.INAPP, skuList, skuListener);

        skuList = SkuIds.getSkus(BillingClient.SkuType.SUBS);
        billingManager.querySkuDetails(BillingClient.SkuType.SUBS, skuList, skuListener);

        skuList = SkuIds.getPremiumSkus();
        billingManager.querySkuDetails(BillingClient.SkuType.INAPP, skuList, skuListener);
    }

    /**
     * The callback is stored directly on the new instance, so goBack sees it when it runs.
     */
    public static PremiumFragment newInstance(PreviewTransitionFragment.PreviewCallback callback) {

        PremiumFragment fragment = new PremiumFragment();
        fragment.callback = callback;
        return fragment;
    }

    /**
     * Views and toolbarMenu are assigned before setupBilling, because the billing callbacks write
     * to them.
     */
    @Override
    protected void setupViews(View view) {
        AnalyticsTracker.logEvent("on_premium");

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view1 -> onNavigationClick(view1));
        toolbar.setOnMenuItemClickListener(item -> handleMenuItem(item));
        toolbarMenu = toolbar.getMenu();

        priceRemoveAdsText = view.findViewById(R.id.price_remove_ads);
        priceRemoveWatermarkText = view.findViewById(R.id.price_remove_watermark);
        priceTransitionText = view.findViewById(R.id.price_unlock_transition);
        priceResolutionText = view.findViewById(R.id.price_unlock_resolution);
        priceMonthlyText = view.findViewById(R.id.price_monthly);
        priceYearlyText = view.findViewById(R.id.price_yearly);
        pricePremiumText = view.findViewById(R.id.price_premium);

        buyRemoveAdsButton = view.findViewById(R.id.btn_buy_remove_ads);
        buyRemoveWatermarkButton = view.findViewById(R.id.btn_buy_remove_watermark);
        buyTransitionButton = view.findViewById(R.id.btn_buy_unlock_transition);
        buyResolutionButton = view.findViewById(R.id.btn_buy_unlock_resolution);

        boughtRemoveAdsView = view.findViewById(R.id.bought_remove_ads);
        layoutRemoveAd = view.findViewById(R.id.layout_remove_ad);
        boughtRemoveWatermarkView = view.findViewById(R.id.bought_remove_watermark);
        boughtTransitionsView = view.findViewById(R.id.bought_unlock_transitions);
        boughtResolutionsView = view.findViewById(R.id.bought_unlock_resolutions);
        boughtPremiumView = view.findViewById(R.id.bought_premium);
        subsMonthlyView = view.findViewById(R.id.subs_monthly);
        subsYearlyView = view.findViewById(R.id.subs_yearly);
        buyPremiumView = view.findViewById(R.id.buy_premium);
        unlimitedFeaturesView = view.findViewById(R.id.unlimited_features);

        setupBilling();
        // Each item shows either its bought view or a price string saved under the product id key.
        // That price text stays until a billing response replaces it.
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_remove_watermark", false)) {
            buyRemoveWatermarkButton.setVisibility(View.GONE);
            boughtRemoveWatermarkView.setVisibility(View.VISIBLE);
        } else {
            priceRemoveWatermarkText.setText(PreferenceStore.getStringOrEmpty(requireContext(), "com.slideshow.iap.remove_watermark"));
        }
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_remove_ads", false)) {
            buyRemoveAdsButton.setVisibility(View.GONE);
            boughtRemoveAdsView.setVisibility(View.VISIBLE);
        } else {
            priceRemoveAdsText.setText(PreferenceStore.getStringOrEmpty(requireContext(), "com.slideshow.iap.remove_ads"));
        }
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_unlock_all_transition", false)) {
            buyTransitionButton.setVisibility(View.GONE);
            boughtTransitionsView.setVisibility(View.VISIBLE);
        } else {
            priceTransitionText.setText(PreferenceStore.getStringOrEmpty(requireContext(), "com.slideshow.iap.unlock_all_transition"));
        }
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_unlock_video_resolution", false)) {
            buyResolutionButton.setVisibility(View.GONE);
            boughtResolutionsView.setVisibility(View.VISIBLE);
        } else {
            priceResolutionText.setText(PreferenceStore.getStringOrEmpty(requireContext(), "com.slideshow.iap.unlock_all_video_resolution"));
        }
        // There are three cases. With premium, the offers and the menu action are hidden. With an
        // active feature unlock, only the menu action is hidden. Otherwise a rewarded ad is
        // preloaded so it can be ready when the dialog offers it.
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_premium", false)) {
            subsMonthlyView.setVisibility(View.GONE);
            subsYearlyView.setVisibility(View.GONE);
            unlimitedFeaturesView.setVisibility(View.GONE);
            buyPremiumView.setVisibility(View.GONE);
            boughtPremiumView.setVisibility(View.VISIBLE);

            toolbarMenu.findItem(R.id.action_unlock_feature).setVisible(false);
        } else if (PreferenceStore.isFeatureUnlocked(getContext())) {
            toolbarMenu.findItem(R.id.action_unlock_feature).setVisible(false);
        } else {
            rewardAd = createRewardAd();
        }


        buyRemoveAdsButton.setOnClickListener(this);
        buyRemoveWatermarkButton.setOnClickListener(this);
        buyTransitionButton.setOnClickListener(this);
        buyResolutionButton.setOnClickListener(this);
        subsMonthlyView.setOnClickListener(this);
        subsYearlyView.setOnClickListener(this);
        buyPremiumView.setOnClickListener(this);

        view.findViewById(R.id.btn_clear).setOnClickListener(view1 -> onClearButtonClick(view1));

        // slideRunnable needs this field assigned, and it calls setCurrentItem on it every tick.
        viewPager = view.findViewById(R.id.view_pager);
        SlidePagerAdapter mAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(mAdapter);
        CircleIndicator indicator = view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        AnalyticsTracker.logEvent("on_premium_done");

    }

    /**
     * Both branches notify first and then call super.goBack. Without a callback, a PreviewActivity
     * host is told to apply the premium state so it reflects purchases made here.
     */
    @Override
    protected void goBack() {
        if (callback != null) {
            callback.onReady();
            super.goBack();
        } else {
            FragmentActivity activity = requireActivity();
            if (activity instanceof PreviewActivity) {
                ((PreviewActivity) activity).applyPremiumState();
            }
            super.goBack();
        }
    }

    /**
     * rewardAd must be non-null here; onWatchAdClick only calls this after checking that it is
     * loaded.
     */
    public void showRewardAd() {
        AnalyticsTracker.logEvent("watch_video_ad_unlock_feature");
        RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                AnalyticsTracker.logEvent("watch_video_ad_unlock_feature_success");
                // Saves the current time as the unlock start time and hides the unlock action
                // right away.
                PreferenceStore.setUnlockFeatureStartTime(getContext(), System.currentTimeMillis());
                toolbarMenu.findItem(R.id.action_unlock_feature).setVisible(false);
            }

            @Override
            public void onRewardedAdClosed() {
                // If the reward took effect, the toast shows the day count with the same "7"
                // replacement as the dialog. Otherwise a new ad starts loading so the user can try
                // again.
                if (PreferenceStore.isFeatureUnlocked(getContext())) {
                    String msg = getString(R.string.msg_unlocked_feature);
                    msg = msg.replace("7", RemoteConfigHelper.getUnlockAllFeatureDay() + "");
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } else {
                    rewardAd = createRewardAd();
                }
            }

            @Override
            public void onRewardedAdOpened() {

            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {

            }
        };
        // getActivity() returns null once the fragment is detached, so this must run while the
        // fragment is attached.
        rewardAd.show(getActivity(), adCallback);
    }

    /**
     * Each buy view starts a purchase with its cached SkuDetails; any other view id does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_buy_remove_ads:
                billingManager.launchPurchaseFlow(removeAdsSku);
                break;
            case R.id.btn_buy_remove_watermark:
                billingManager.launchPurchaseFlow(removeWatermarkSku);
                break;
            case R.id.btn_buy_unlock_transition:
                billingManager.launchPurchaseFlow(transitionSku);
                break;
            case R.id.btn_buy_unlock_resolution:
                billingManager.launchPurchaseFlow(resolutionSku);
                break;
            case R.id.subs_monthly:
                billingManager.launchPurchaseFlow(monthlySku);
                break;
            case R.id.subs_yearly:
                billingManager.launchPurchaseFlow(yearlySku);
                break;
            case R.id.buy_premium:
                billingManager.launchPurchaseFlow(premiumSku);
                break;
        }
    }

    /**
     * Builds one static slide per position from the parallel arrays titleIds and iconIds, whose
     * entries for the same index belong together.
     */
    public class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private int[] titleIds = {
                R.string.remove_all_ads,
                R.string.remove_watermark,
                R.string.unlock_all_video_resolution,
                R.string.unlock_all_transitions
        };
        private int[] iconIds = {
                R.drawable.slide_no_ads,
                R.drawable.slide_no_watermark,
                R.drawable.slide_unlock_resolution,
                R.drawable.slide_unlock_transition
        };

        SlidePagerAdapter() {
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The inflater is looked up again on every call; requireActivity throws if the
            // fragment is detached.
            inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_slide, container, false);
            TextView view_title = view.findViewById(R.id.text_view);
            view_title.setText(titleIds[position]);
            ImageView icon = view.findViewById(R.id.image_view);
            icon.setImageResource(iconIds[position]);
            // The adapter adds the page view to the container itself, and destroyItem removes it
            // again.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so comparing by identity is
            // enough.
            return view == object;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premium, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run again without onStop; avoid stacking slide callbacks
        slideHandler.removeCallbacks(slideRunnable);
        slideHandler.postDelayed(slideRunnable, 1500);
    }

    @Override
    public void onStop() {
        // Stopping the loop while the screen is hidden means it continues from the current
        // slideIndex when onResume posts it again.
        slideHandler.removeCallbacks(slideRunnable);
        super.onStop();
    }

    /**
     * Returns null when pref_premium is true. Otherwise it starts loading and returns at once,
     * before the load finishes. The load callbacks are empty, so callers check isLoaded to see
     * whether the ad is ready.
     */
    public RewardedAd createRewardAd() {
        if (!PreferenceStore.getBooleanValue(getContext(), "pref_premium", false)) {
            RewardedAd rewardedAd = new RewardedAd(getContext(), RemoteConfigHelper.getRewardedAdId());
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError adError) {
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            return rewardedAd;
        }
        return null;
    }

}

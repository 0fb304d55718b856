/*
 * Opens a billing connection when the home view is set up and caches product prices in
 * preferences. Once BillingManager reports a connection, queryProducts requests details for the
 * in-app and subscription SKU lists. handleSkuDetails then stores each returned SKU's price under
 * its SKU id. On a purchase update the premium flag is cleared first, and each purchase in the
 * list is then passed to BillingManager.handlePurchase.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.media.soltara.slideshow.util.LogUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.Iterator;
import java.util.List;

import app.media.BillingManager;
import app.media.SkuIds;

public class HomeFragment extends BaseFragment {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Assigned in initBilling and used later by queryProducts and the purchase callback.
     */
    private BillingManager billingManager;

    private void initBilling() {
        LogUtils.logDebug(TAG, "initBilling");
        billingManager = new BillingManager(requireActivity(), new BillingManager.Listener() {
            @Override
            public void onConnected() {
                queryProducts();
            }

            @Override
            public void onPurchasesUpdated(@NonNull List<Purchase> list) {
                LogUtils.logInfo(TAG, "onPurchasesUpdated");
                // Cleared before the loop, so an empty purchase list leaves the premium flag
                // false.
                PreferenceStore.setPremiumUnlocked(requireContext(), false);
                for (Purchase purchase : list) {
                    LogUtils.logDebug(TAG, "sku " + purchase.getSku());
                    billingManager.handlePurchase(purchase);
                }
            }

            @Override
            public void onError(@NonNull String str, int i) {

            }
        });
    }

    private void queryProducts() {
        // One listener serves both queries, so results of either product type go through
        // handleSkuDetails.
        SkuDetailsResponseListener skuListener = (billingResult, list) -> handleSkuDetails(billingResult,list);
        List<String> inappSkus = SkuIds.getSkus("inapp");
        billingManager.querySkuDetails("inapp", inappSkus, skuListener);
        List<String> subsSkus = SkuIds.getSkus("subs");
        billingManager.querySkuDetails("subs", subsSkus, skuListener);
    }

    /**
     * Only response code 0 with a non-null list is stored. Each SKU becomes a preference keyed by
     * getSku() with value getPrice(), so a later result for the same key overwrites the earlier one.
     */
    private void handleSkuDetails(BillingResult billingResult, List list) {
        // 0 is the billing library's OK response code.
        if (billingResult.getResponseCode() != 0 || list == null) {
            return;
        }
        // The raw list is read as SkuDetails; an element of any other type would throw
        // ClassCastException here.
        Iterator<SkuDetails> it = list.iterator();
        while (it.hasNext()) {
            SkuDetails skuDetails = it.next();
            PreferenceStore.saveStringPreference(requireContext(), skuDetails.getSku(), skuDetails.getPrice());
            LogUtils.logDebug(TAG, "Got a SKU: " + skuDetails.getSku() + " - " + skuDetails.getPrice());
        }
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    protected void setupViews(@NonNull View view) {
        // Billing is set up on each view creation, and the field then holds the newest
        // BillingManager.
        initBilling();
    }
}

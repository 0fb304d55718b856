/*
 * Connects a Play Billing client as soon as it is built. On success it tells the listener it is
 * connected and then sends the combined list of owned in-app and subscription purchases. Purchase
 * flows started with launchPurchaseFlow come back through onPurchasesUpdated, which acknowledges
 * new purchases and sends a fresh owned list. Any non-OK setup or purchase result goes to onError
 * with the client's debug message. A purchase needs the SkuDetails that querySkuDetails returns,
 * so that query must be answered first.
 */
package app.media;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the billing client: connects at construction, then reports the owned in-app and
 * subscription purchases. Purchase-flow results go to the listener; all callbacks run on the
 * main thread.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public interface Listener {
        void onConnected();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onError(String msg, int code);
    }

    private final Activity activity;
    private final Listener listener;
    private final BillingClient client;

    public BillingManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // The billing library requires enablePendingPurchases before a client can be built; the
        // manager itself is registered as the purchases listener.
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onConnected();
                    // Owned purchases are reported once per successful connection, always after
                    // onConnected.
                    reportOwnedPurchases();
                } else {
                    listener.onError(result.getDebugMessage(), result.getResponseCode());
                }
            }
        });
    }

    private void reportOwnedPurchases() {
        List<Purchase> owned = new ArrayList<>();
        // A type whose query is not OK or returns no list is skipped instead of failing the whole
        // report, so the listener may receive an empty list.
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = client.queryPurchases(type);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
                owned.addAll(result.getPurchasesList());
            }
        }
        listener.onPurchasesUpdated(owned);
    }

    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener responseListener) {
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build(), responseListener);
    }

    /** A product whose details never arrived cannot be bought: the user is told so. */
    public void launchPurchaseFlow(SkuDetails skuDetails) {
        if (skuDetails == null) {
            Toast.makeText(activity, R.string.msg_product_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    public void handlePurchase(Purchase purchase) {
        // Only completed purchases that are not yet acknowledged are acknowledged; pending ones
        // wait for a later update. The acknowledgement result is ignored.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A user cancel or any other non-OK code goes to onError, and so does an OK result that
        // carries no list.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) handlePurchase(purchase);
            // The owned purchases are queried again instead of passing on this update's list, so
            // the listener always gets the full set.
            reportOwnedPurchases();
        } else {
            listener.onError(result.getDebugMessage(), result.getResponseCode());
        }
    }
}

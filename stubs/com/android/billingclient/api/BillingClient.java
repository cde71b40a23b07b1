// Stand-in for Google Play Billing's BillingClient: Play's catalogue is the database's playPlans (planId as product
// id, its stored price); a billing flow ends unpaid unless a test set the next purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
    public interface BillingResponseCode { int OK = 0; int USER_CANCELED = 1; int ERROR = 6; }

    public interface ProductType { String SUBS = "subs"; }

    private static final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    private static Integer nextPurchaseState;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /** Test use only: the next billing flow ends with a purchase in this Purchase.PurchaseState. */
    public static void setNextPurchaseForTest(int purchaseState) { nextPurchaseState = purchaseState; }

    /** Play's record of a purchase token, as the server asks it; null for a token Play never issued. */
    public static Purchase findPurchase(String purchaseToken) { return purchases.get(purchaseToken); }

    /**
     * Always reports OK on the main thread, and onBillingServiceDisconnected is never called; Play
     * Billing can report setup failures such as BILLING_UNAVAILABLE and can later call
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() { main.removeCallbacksAndMessages(null); }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (DataSnapshot plan : FirebaseDatabase.getInstance().getReference("playPlans").get().getResult().getChildren()) {
            String id = plan.child("planId").getValue(String.class);
            Long micros = plan.child("priceAmountMicros").getValue(Long.class);
            if (micros == null || !params.productIds().contains(id)) continue;
            String price = plan.child("formattedPrice").getValue(String.class);
            if (price == null) price = NumberFormat.getCurrencyInstance(Locale.US).format(micros / 1e6);
            found.add(new ProductDetails(id, plan.child("name").getValue(String.class),
                    plan.child("description").getValue(String.class), micros, price));
        }
        main.post(() -> l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Integer state = nextPurchaseState;
        nextPurchaseState = null;
        main.post(() -> {
            if (state == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "No payment was made"), null);
                return;
            }
            Purchase p = new Purchase(params.productId(), UUID.randomUUID().toString(), state);
            purchases.put(p.getPurchaseToken(), p);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(p));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * A no-op here, and build() never checks it. Play Billing's build() throws
         * IllegalArgumentException when pending purchases were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }
}

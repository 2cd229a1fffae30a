// Stand-in for the store's billing library, which no registry here serves. The store answers
// unpaid: it lists no product and holds no purchase unless a test's own call adds one to
// PRODUCTS or OWNED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final List<SkuDetails> PRODUCTS = new ArrayList<>();
    public static final List<Purchase> OWNED = new ArrayList<>();

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : PRODUCTS) {
            if (params.getSkusList().contains(product.getSku())) found.add(product);
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(OWNED));
    }

    /** Nobody pays here: the flow ends unbought, or as already owned when OWNED holds the sku. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BillingResponse.USER_CANCELED;
        for (Purchase purchase : OWNED) {
            if (purchase.getSku().equals(params.getSku())) code = BillingResponse.ITEM_ALREADY_OWNED;
        }
        listener.onPurchasesUpdated(code, null);
        return code;
    }
}

// Stand-in for the store's billing library, which no registry here serves: a purchase the store holds.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String originalJson;
    private final String signature;

    /**
     * The sku is given separately here, whereas the billing library reads it from the purchase
     * JSON.
     */
    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

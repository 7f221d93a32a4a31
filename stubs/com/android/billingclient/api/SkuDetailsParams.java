// Stand-in for the Play Billing Library 1.x parameters of BillingClient.querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps the sku list for the query, but setType ignores its argument, while the library's builder
 * stores the sku type.
 */
public class SkuDetailsParams {
    private List<String> skusList;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(@BillingClient.SkuType String type) {
            return this; // PlayStore sells in-app products only
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

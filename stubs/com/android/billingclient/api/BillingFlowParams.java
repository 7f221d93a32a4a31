// Stand-in for the Play Billing Library 1.x parameters of BillingClient.launchBillingFlow.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String accountId;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public String getAccountId() {
        return accountId;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        /**
         * The type is dropped here, whereas the library's params keep it and return it from
         * getSkuType.
         */
        public Builder setType(@BillingClient.SkuType String type) {
            return this; // PlayStore sells in-app products only
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

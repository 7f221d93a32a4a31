// Stand-in for the Play Billing Library 1.x BillingClient, with the members that
// purchase.BillingManagerNew calls. It answers from com.android.vending.billing.PlayStore and,
// as Play does, delivers every listener call later on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK on the next main-looper turn unless endConnection came first, and never
     * calls onBillingServiceDisconnected. The library binds to the Play service and can fail or
     * disconnect.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            if (!ended) {
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        ended = true;
    }

    /**
     * skuType is ignored, so every owned purchase is returned. The library returns only purchases
     * of the type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String[] p : PlayStore.owned()) {
            purchases.add(purchase(p));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String json : PlayStore.skuDetails(params.getSkusList())) {
                details.add(new SkuDetails(json));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    /**
     * The activity is unused and no purchase screen appears: PlayStore.buy decides at once, and a
     * null result is reported as USER_CANCELED.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String[] bought = PlayStore.buy(params.getSku(), params.getAccountId());
        mainHandler.post(() -> {
            if (bought != null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK,
                        Collections.singletonList(purchase(bought)));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final int response = PlayStore.consume(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(response, purchaseToken));
    }

    private static Purchase purchase(String[] jsonAndSignature) {
        try {
            return new Purchase(jsonAndSignature[0], jsonAndSignature[1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

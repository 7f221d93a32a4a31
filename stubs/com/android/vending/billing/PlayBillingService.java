// Stand-in for Google Play's in-app billing v3 service (the binder that
// "com.android.vending.billing.InAppBillingService.BIND" binds to), answering from PlayStore
// with Play's bundle keys. Its buy intent opens PlayStoreActivity, the store's purchase screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from PlayStore and ignores packageName and the continuation token, so getPurchases
 * returns every owned purchase in one page. getBuyIntent always answers 0 without checking whether
 * the sku is in the catalog or already owned, unlike Play, which answers 7 for an item already
 * owned. A missing ITEM_ID_LIST makes getSkuDetails throw rather than answer with an error code.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    private final Context context;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = ok();
        result.putStringArrayList("DETAILS_LIST",
                new ArrayList<>(PlayStore.skuDetails(skusBundle.getStringArrayList("ITEM_ID_LIST"))));
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent intent = new Intent(context, PlayStoreActivity.class)
                .putExtra(PlayStoreActivity.EXTRA_SKU, sku)
                .putExtra(PlayStoreActivity.EXTRA_PAYLOAD, developerPayload);
        Bundle result = ok();
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : PlayStore.owned()) {
            try {
                skus.add(new JSONObject(p[0]).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle result = ok();
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return PlayStore.consume(purchaseToken) ? 0 : 8;
    }

    private static Bundle ok() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        return result;
    }
}

/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw text and the signature
 * alongside the order id, SKU, developer payload and token read from it. The getters only hand
 * these stored values back. A key missing from the JSON becomes an empty string through optString
 * rather than an error.
 */
package com.seltebex.texaspoker.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, as Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    /**
     * Kept exactly as received, so a signature check can run against the same text the signature
     * was made over.
     */
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Throws JSONException when the text is not a JSON object, so no Purchase exists for
        // malformed input.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}

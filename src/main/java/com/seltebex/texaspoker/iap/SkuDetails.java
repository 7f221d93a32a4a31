/*
 * Reads only productId and price from a listing's JSON, each an empty string when absent; a text
 * that is not a JSON object throws JSONException.
 */
package com.seltebex.texaspoker.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's product listing details, as Play reports them.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}

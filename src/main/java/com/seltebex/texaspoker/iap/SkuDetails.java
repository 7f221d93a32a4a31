package com.seltebex.texaspoker.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's product listing details, as Play reports them.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}

// Stand-in for Google Play's store behind both billing paths (BillingClient and the v3
// IInAppBillingService): a catalog, the owned purchases, and the signing key. It answers
// UNPAID: a purchase flow ends bought only when the test called pay(sku) for it first.
package com.android.vending.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the catalog, the owned purchases and the paid skus in static fields, so they last for the
 * whole process until reset() is called. Each purchase gets a fixed packageName whatever app asks,
 * a purchase time from the local clock, and an order id and token from one counter ("GPA.1",
 * "token-1", then "GPA.2", "token-2"). When no key was set its signature is empty, whereas Play
 * signs every purchase with SHA1withRSA.
 */
public final class PlayStore {
    private static final Map<String, String> catalog = new LinkedHashMap<>();
    private static final Map<String, String[]> ownedByToken = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static PrivateKey signingKey;
    private static int counter;

    private PlayStore() {
    }

    public static void reset() {
        catalog.clear();
        ownedByToken.clear();
        paid.clear();
        signingKey = null;
        counter = 0;
    }

    public static void setSigningKey(PrivateKey key) {
        signingKey = key;
    }

    public static void addSku(String sku, String price) {
        catalog.put(sku, price);
    }

    public static String addOwned(String sku, String developerPayload) {
        return newPurchase(sku, developerPayload)[2];
    }

    public static void pay(String sku) {
        paid.add(sku);
    }

    public static List<String> skuDetails(List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                details.add(json("productId", sku, "type", "inapp", "price", catalog.get(sku),
                        "title", sku, "description", sku));
            }
        }
        return details;
    }

    public static List<String[]> owned() {
        return new ArrayList<>(ownedByToken.values());
    }

    public static String[] buy(String sku, String developerPayload) {
        return paid.remove(sku) ? newPurchase(sku, developerPayload) : null;
    }

    public static boolean consume(String purchaseToken) {
        return ownedByToken.remove(purchaseToken) != null;
    }

    // {json, signature, orderId}; the purchase is owned from now on.
    private static String[] newPurchase(String sku, String payload) {
        int n = ++counter;
        String orderId = "GPA." + n;
        String token = "token-" + n;
        String json = json("orderId", orderId, "packageName", "com.seltebex.texaspoker.no",
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", payload, "purchaseToken", token);
        String signature = sign(json);
        ownedByToken.put(token, new String[]{json, signature});
        return new String[]{json, signature, orderId};
    }

    private static String sign(String data) {
        if (signingKey == null) {
            return "";
        }
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}

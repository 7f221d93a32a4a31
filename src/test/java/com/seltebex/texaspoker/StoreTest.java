/*
 * Tests the plug-in's billing against a fake store. Most scenarios run on both the new path and
 * the old IabHelper path, chosen by the old flag. plugin builds a fresh game with the store
 * package installed and, if asked, its billing service bound. The store signs with KEY, and the
 * plug-in holds KEY's public half. Results for the game are read back from the logged Unity
 * messages by method name through sent. On the old path, settle polls until the helper is idle; on
 * the new path one looper idle is enough.
 */
package com.seltebex.texaspoker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreActivity;
import com.seltebex.texaspoker.billing.Security;
import com.seltebex.texaspoker.iap.IabHelper;
import com.seltebex.texaspoker.iap.IabResult;
import com.seltebex.texaspoker.iap.Purchase;
import com.seltebex.texaspoker.purchase.BillingManager;
import com.seltebex.texaspoker.purchase.RechargeActivity;
import com.seltebex.texaspoker.purchase.UnityPlugin;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class StoreTest extends PluginTestBase {
    /**
     * KEY signs the store's purchases and its public half goes to the plug-in. OTHER makes
     * signatures that must fail verification against it.
     */
    private static final KeyPair KEY = keys(), OTHER = keys();
    private static final boolean[] BOTH = {false, true};

    /**
     * Each call makes a new RSA pair, so KEY and OTHER never match.
     */
    private static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The public key is passed as single-line Base64 of its standard X.509 encoding, the form
     * setGoogleKey and Security take here.
     */
    private static String b64(Key key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    // A fresh game with Play installed (and its v3 service if asked), the store signing with KEY.
    private UnityPlugin plugin(boolean old, boolean service) throws Exception {
        // setUpGame runs again because several tests build more than one plug-in in a single test.
        // ShadowLog.clear drops earlier messages, so sent only sees this run.
        setUpGame();
        ShadowLog.clear();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(game.getPackageManager()).installPackage(vending);
        if (service) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage(vending.packageName);
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = vending.packageName;
            info.serviceInfo.name = "Billing";
            shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, info);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(vending.packageName, "Billing"), new PlayBillingService(app));
        }
        PlayStore.setSigningKey(KEY.getPrivate());
        UnityPlugin p = UnityPlugin.instance();
        p.setIsBillingSdkOld(old);
        // uid 42 and country de match the developer payload "42-de" that this player's owned
        // purchases carry below.
        p.setUid("42");
        p.setCountry("de");
        p.setVersionTag("ukraine");
        p.setGoogleKey(b64(KEY.getPublic()));
        return p;
    }

    private static void init() throws Exception {
        UnityPlugin.instance().initService();
        settle();
    }

    private static void settle() throws Exception {
        // The new path is expected to finish on the main looper. The old path waits until the
        // helper exists, is set up, and has no async operation running.
        if (!UnityPlugin.instance().getIsBillingSdkOld()) {
            idle();
            return;
        }
        idleUntil(() -> {
            IabHelper h = BillingManager.instance().getIabHelper();
            return h != null && h.isSetupDone() && !h.isAsyncInProgress();
        });
    }

    // The game's purchase; on the old path Play's screen answers RechargeActivity, which is returned.
    private Activity buy(String sku) throws Exception {
        UnityPlugin.instance().purchase(sku);
        idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        // No started activity means the plug-in refused the purchase or settled it without the
        // store; callers assert that with null.
        if (started == null) {
            return null;
        }
        // RechargeActivity is built from the game's intent; the store screen it starts is created,
        // and that screen's result code and intent are fed back to it.
        Activity recharge = Robolectric.buildActivity(RechargeActivity.class, started).create().get();
        Intent storeIntent = shadowOf(recharge).getNextStartedActivity();
        ShadowActivity store = playStore(storeIntent);
        shadowOf(recharge).receiveResult(storeIntent, store.getResultCode(), store.getResultIntent());
        idle();
        return recharge;
    }

    private static ShadowActivity playStore(Intent intent) {
        return shadowOf(Robolectric.buildActivity(PlayStoreActivity.class, intent).create().get());
    }

    /**
     * Collects, in order, the text between "method(" and the last character of each matching
     * message. For "Avatar.Foo(x)" and method Foo: at is 6, the start is 6+3+2=11 and the end is
     * 12, which gives "x".
     */
    private static List<String> sent(String method) {
        List<String> args = new ArrayList<>();
        for (String m : unityMessages()) {
            int at = m.indexOf("." + method + "(");
            if (at >= 0) {
                args.add(m.substring(at + method.length() + 2, m.length() - 1));
            }
        }
        return args;
    }

    @Test
    public void newBillingSells() throws Exception {
        sells(false);
    }

    @Test
    public void oldBillingSells() throws Exception {
        sells(true);
    }

    private void sells(boolean old) throws Exception {
        UnityPlugin p = plugin(old, true);
        PlayStore.addSku("gold_5", "$1");
        PlayStore.addSku("gold_1250", "$9");
        // An owned purchase still present at init is expected to be re-verified, with its order id
        // in a VerityHttpReceipt message.
        String owned = PlayStore.addOwned("gamemoney_80000", "42-de");
        init();
        // Only gold_5 is offered, although gold_1250 is in the store, because the "ukraine" tag's
        // list does not include gold_1250.
        assertEquals(Arrays.asList("[{\"productId\":\"gold_5\",\"price\":\"$1\"}]"), sent("OnQueryInventorySucceeded"));
        assertEquals(owned, new JSONObject(sent("VerityHttpReceipt").get(0)).get("orderid"));
        // This buy comes before PlayStore.pay, so the game gets PurchaseCancelled. Only the old
        // path has a RechargeActivity, and it must have finished.
        Activity recharge = buy("gold_5");
        assertEquals(Arrays.asList("gold_5"), sent("PurchaseCancelled"));
        assertEquals(old, recharge != null && recharge.isFinishing());
        PlayStore.pay("gold_5");
        buy("gold_5");
        // Index 1 is the purchase just made; index 0 is the one owned before init.
        String[] bought = PlayStore.owned().get(1);
        JSONObject receipt = new JSONObject(sent("VerityHttpReceipt").get(1));
        assertEquals("42", receipt.get("uid"));
        assertEquals("de", receipt.get("country"));
        assertEquals(bought[0], receipt.get("signed_data"));
        assertEquals(bought[1], receipt.get("signature"));
        assertEquals(new JSONObject(bought[0]).get("orderId"), receipt.get("orderid"));
        // Finishing the new order with result "0" is expected to consume it and report
        // PurchaseSuccess. That leaves only the older owned purchase, which was never finished.
        p.VerifyReceiptFinish(receipt.getString("orderid"), "0");
        settle();
        assertEquals(1, PlayStore.owned().size());
        assertEquals(Arrays.asList("gold_5"), sent("PurchaseSuccess"));
    }

    @Test
    public void withoutBillingServiceSetupFails() throws Exception {
        // Without the billing service, setup fails. initService and purchase then send no messages
        // and start nothing, and a helper set up directly reports response code 3.
        UnityPlugin p = plugin(true, false);
        PlayStore.addSku("gold_5", "$1");
        PlayStore.addOwned("gold_5", "42-de");
        p.initService();
        idle();
        p.purchase("gold_5");
        idle();
        assertEquals(new ArrayList<String>(), unityMessages());
        assertNull(shadowOf(game).getNextStartedActivity());
        IabResult[] result = {null};
        new IabHelper(game, p.getGoogleKey()).startSetup(r -> result[0] = r);
        assertEquals(3, result[0].getResponse());
    }

    @Test
    public void securityChecksPlaySignatures() throws Exception {
        PlayStore.setSigningKey(KEY.getPrivate());
        PlayStore.addOwned("gold_5", "42-de");
        String[] p = PlayStore.owned().get(0);
        String key = b64(KEY.getPublic());
        // Only the signing key's public half verifies. Another key, an empty key or a null
        // signature give false.
        assertTrue(Security.verifyPurchase(key, p[0], p[1]));
        assertFalse(Security.verifyPurchase(b64(OTHER.getPublic()), p[0], p[1]));
        assertFalse(Security.verifyPurchase("", p[0], p[1]));
        assertFalse(Security.verifyPurchase(key, p[0], null));
        try {
            // A key string that decodes to bytes that are not a key throws IOException instead of
            // returning false.
            Security.verifyPurchase("bm8ga2V5", p[0], p[1]);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void bothBillingsOfferTheSkusOfTheTags() throws Exception {
        // Every test SKU is put into the store, and each expected list gives the SKUs, in order,
        // offered for one pair of version tag and gold tag. For example, tag "world" with a null
        // gold tag ends in gold_1250, while a null tag with gold tag "true" ends in gold_1212.
        String chips = "gamemoney_880000,gamemoney_80000,gamemoney_420000,gamemoney_4600000,gamemoney_9600000,";
        String[][] cases = {
                {"ukraine", "false", "gamemoney_880000,gamemoney_80000,gamemoney_420000,gamemoney_4600000,"
                        + "gold_55,gold_5,gold_27_1,gold_288_1"},
                {"world", null, chips + "gamemoney_20000000,gold_55,gold_5,gold_27,gold_288,gold_600,gold_1250"},
                {null, "true", chips + "gamemoney_19400000,gold_55,gold_5,gold_27,gold_288,gold_600,gold_1212"}};
        for (String[] c : cases) {
            for (boolean old : BOTH) {
                UnityPlugin p = plugin(old, true);
                p.setVersionTag(c[0]);
                p.setGoldTag(c[1]);
                for (String sku : (chips + "gamemoney_14760000,gamemoney_19400000,gamemoney_20000000,gold_55,gold_5,"
                        + "gold_27,gold_288,gold_27_1,gold_288_1,gold_600,gold_923,gold_1212,gold_1250").split(",")) {
                    PlayStore.addSku(sku, "$1");
                }
                init();
                JSONArray list = new JSONArray(sent("OnQueryInventorySucceeded").get(0));
                List<String> skus = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    skus.add(list.getJSONObject(i).getString("productId"));
                }
                // Both paths must give the same list, in the same order, for each tag pair.
                assertEquals(c[2], String.join(",", skus));
            }
        }
    }

    @Test
    public void purchaseNeedsUidAndCountry() throws Exception {
        for (boolean old : BOTH) {
            UnityPlugin p = plugin(old, true);
            init();
            PlayStore.pay("gold_5");
            // A null uid, and then an empty country, each stop the purchase before any screen
            // starts. Each logs a code-6 message, which the new path prefixes with N. The store
            // stays empty even though pay was set.
            p.setUid(null);
            assertNull(buy("gold_5"));
            p.setUid("42");
            p.setCountry("");
            assertNull(buy("gold_5"));
            String n = old ? "" : "N";
            assertEquals(Arrays.asList(n + "6-purchase-uid is null", n + "6-purchase-country is null"),
                    sent("LogAndroidPurchaseData"));
            assertTrue(PlayStore.owned().isEmpty());
        }
    }

    @Test
    public void ownedPurchasesAreVerifiedAndSentAgain() throws Exception {
        for (boolean old : BOTH) {
            plugin(old, true);
            String mine = PlayStore.addOwned("gold_5", "42-de");
            // After this switch the gold_55 purchase is signed with OTHER, so only mine passes
            // verification and is sent as a receipt.
            PlayStore.setSigningKey(OTHER.getPrivate());
            PlayStore.addOwned("gold_55", "42-de");
            init();
            PlayStore.pay("gold_5");
            // Buying gold_5 while it is still owned starts no store screen. Instead the same
            // receipt is sent a second time, unchanged, and nothing is consumed.
            assertNull(buy("gold_5"));
            List<String> receipts = sent("VerityHttpReceipt");
            assertEquals(2, receipts.size());
            assertEquals(receipts.get(0), receipts.get(1));
            assertEquals(mine, new JSONObject(receipts.get(1)).get("orderid"));
            assertEquals(2, PlayStore.owned().size());
        }
    }

    @Test
    public void purchaseSuccessOnlyForAcceptedResults() throws Exception {
        for (boolean old : BOTH) {
            UnityPlugin p = plugin(old, true);
            String[] skus = {"gold_5", "gold_55", "gamemoney_80000", "gold_27"};
            // Results "", "1", "2" and "0" go to the orders in turn; the last order's payload
            // names 7-fr instead of 42-de.
            String[] results = {"", "1", "2", "0"};
            String[] orders = new String[4];
            for (int i = 0; i < 4; i++) {
                orders[i] = PlayStore.addOwned(skus[i], i < 3 ? "42-de" : "7-fr");
            }
            init();
            for (int i = 0; i < 4; i++) {
                p.VerifyReceiptFinish(orders[i], results[i]);
                settle();
            }
            // the old path also wants the payload to name this player
            assertEquals(old ? Arrays.asList("gamemoney_80000") : Arrays.asList("gamemoney_80000", "gold_27"),
                    sent("PurchaseSuccess"));
            // Every finished order is consumed whatever its result, so the store ends empty.
            assertTrue(PlayStore.owned().isEmpty());
        }
    }

    @Test
    public void iabHelperGuardsThePurchaseFlow() throws Exception {
        // The helper is set up against KEY while the store signs with OTHER, so the purchase must
        // fail verification. While the flow is open, another async query must throw. A result for
        // request code 8 is ignored, and only the launching code 7 is handled.
        plugin(true, true);
        IabHelper h = new IabHelper(game, b64(KEY.getPublic()));
        h.startSetup(null);
        idle();
        PlayStore.setSigningKey(OTHER.getPrivate());
        PlayStore.pay("gold_5");
        IabResult[] result = {null};
        Purchase[] purchase = {null};
        h.launchPurchaseFlow(game, "gold_5", 7, (r, bought) -> {
            result[0] = r;
            purchase[0] = bought;
        }, "42-de");
        try {
            h.queryInventoryAsync(null);
            fail();
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        Intent storeIntent = shadowOf(game).getNextStartedActivity();
        ShadowActivity store = playStore(storeIntent);
        assertFalse(h.handleActivityResult(8, store.getResultCode(), store.getResultIntent()));
        assertTrue(h.handleActivityResult(7, store.getResultCode(), store.getResultIntent()));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
        assertNull(purchase[0]);
    }
}

/*
 * Wraps an in-app billing helper for a Unity game, keeping one shared instance that sets up
 * billing, lists store products and tracks purchases still waiting to be consumed. initService
 * builds the SKU lists, starts the helper and, once setup succeeds, queries product details, whose
 * listener then queries owned purchases. Each pending purchase is held in mPurchases and sent to
 * Unity as JSON for server checking; VerifyReceiptFinish then matches the returned order id and
 * consumeServer consumes it, and the consume listener drops it from the list. purchase either
 * resends an already owned SKU for checking or opens RechargeActivity with a uid-country payload.
 * Most work is posted to the activity's UI thread, and the listeners stop early once unbindService
 * has cleared mHelper.
 */
package com.seltebex.texaspoker.purchase;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.iap.IabBroadcastReceiver;
import com.seltebex.texaspoker.iap.IabHelper;
import com.seltebex.texaspoker.iap.IabResult;
import com.seltebex.texaspoker.iap.Inventory;
import com.seltebex.texaspoker.iap.Purchase;
import com.seltebex.texaspoker.iap.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessed through instance(); state shared by the callbacks is the helper, the pending purchase
 * list and the SKU last bought (currentSkus) or resent (ownedSkus).
 */
public class BillingManager
{
    private static final String TAG = "UnityPlugin";
    /**
     * Created lazily by instance() and kept for the life of the process.
     */
    private static BillingManager _instance;
    /**
     * Pending purchases not yet consumed, at most one per SKU (see AddPurchase); null until
     * initService runs, which replaces it with an empty list.
     */
    private ArrayList<Purchase> mPurchases = null;
    /**
     * SKU handed to the purchase screen most recently, reported to Unity when that purchase fails.
     */
    private String currentSkus;
    /**
     * SKU of an owned purchase resent by purchase(); the consume listener clears it and hides the
     * payment-process view when that SKU is consumed.
     */
    private String ownedSkus;


    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static BillingManager instance()
    {
        if (_instance == null)
        {
            _instance = new BillingManager();
        }
        return _instance;
    }

    /**
     * Null until initService creates the helper, and again after unbindService.
     */
    public IabHelper getIabHelper()
    {
        return mHelper;
    }

    public ArrayList<Purchase> getmPurchases()
    {
        return mPurchases;
    }

    public void setmPurchases(ArrayList<Purchase> list)
    {
        mPurchases = list;
    }

    /**
     * Must run before purchases or queries do anything, since every other entry point returns
     * early while mHelper is null.
     */
    public void initService()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Resets the pending list, so purchases gathered before a second init are dropped
                // and re-read from inventory.
                mPurchases = new ArrayList<Purchase>();
                // SKU lists must be filled before any query, as both inventory listeners and
                // queryInventoryAsync loop over them.
                initData();
                // Billing is set up only when the store app package is installed; otherwise
                // mHelper stays null and later calls do nothing.
                if (CommonTools.isApkAvailable(UnityPlayer.currentActivity, "com.android.vending"))
                {
                    String key = UnityPlugin.instance().getGoogleKey();
                    mHelper = new IabHelper(UnityPlayer.currentActivity, key);
                    mHelper.enableDebugLogging((CommonTools.isDebug));

                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                    {
                        public void onIabSetupFinished(IabResult result)
                        {
                            // Setup completes asynchronously, so the service may already have been
                            // unbound.
                            if (mHelper == null)
                            {
                                return;
                            }
                            if (!result.isSuccess())
                            {
                                return;
                            } else
                            {
                                // Registers the receiver once; a repeated setup reuses the
                                // existing receiver instead of registering a second one.
                                if (mBroadcastReceiver == null)
                                {
                                    mBroadcastReceiver = new IabBroadcastReceiver(iabBroadcastListener);
                                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                    UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
                                }
                                try
                                {
                                    // Starts the product-detail query; its listener then queries
                                    // owned purchases, so one call refreshes both.
                                    queryInventoryAsync();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();                                }

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Unregisters the receiver before disposing the helper and nulls both, so pending callbacks
     * see mHelper == null and return.
     */
    public void unbindService()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mBroadcastReceiver != null)
                {
                    UnityPlayer.currentActivity.unregisterReceiver(mBroadcastReceiver);
                    mBroadcastReceiver = null;
                }
                if (mHelper != null)
                {
                    try
                    {
                        // Any exception from disposal is swallowed, and mHelper then stays set.
                        mHelper.disposeWhenFinished();
                        mHelper = null;
                    } catch (Exception e)
                    {
                    }

                }
            }
        });
    }

    /**
     * Queries owned purchases only; results go to mGotInventoryListener. If another async
     * operation is running the request is dropped and logged.
     */
    public void queryInventory()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mHelper != null)
                {
                    try
                    {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e)
                    {
                        e.printStackTrace();
                        UnityPlugin.instance().logPurchaseData("", "2", "queryInventory-" + e.toString());
                    } catch ( Exception e){
                        e.printStackTrace();

                    }

                }
            }
        });

    }

    /**
     * The payload is the "uid-country" string set by purchase(), so uid and country come from the
     * purchase itself and not from the current user.
     */
    public void consumeHttpServer(Purchase purchase)
    {
        String developerPayload = purchase.getDeveloperPayload();
        String uid = getPayloadUid(developerPayload);
        String country = getPayloadCountry(developerPayload);

        String signData = purchase.getOriginalJson();
        String sign = purchase.getSignature();
        String orderID = purchase.getOrderId();

        // If a put fails, the partly filled object is still sent below.
        JSONObject jsobj = new JSONObject();
        try
        {
            jsobj.put("uid", uid);
            jsobj.put("country", country);
            jsobj.put("signed_data", signData);
            jsobj.put("signature", sign);
            jsobj.put("orderid", orderID);
        } catch (JSONException e)
        {
            e.printStackTrace();
            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "20", "consumeHttpServer-" + e.toString() + "-" + purchase.toString());
        }

        // VerifyReceiptFinish later matches the "orderid" value of this JSON against the pending
        // list.
        UnityPlayer.UnitySendMessage("DontDestory", "VerityHttpReceipt", jsobj.toString());

        CommonTools.logDebug(TAG, "--consumeHttpServer url: " + purchase.toString() + "--" + jsobj.toString());
    }

    /**
     * Every pending purchase whose order id equals unpsongID is consumed with the given result; an
     * empty id or a null list only logs.
     */
    public void VerifyReceiptFinish(String unpsongID, String result)
    {
        if (!TextUtils.isEmpty(unpsongID) && getmPurchases() != null)
        {
            // Loops over a copy, so changes made to the shared list while looping do not affect
            // the loop.
            ArrayList<Purchase> mPurchases = (ArrayList<Purchase>) getmPurchases().clone();
            for (int i = 0; i < mPurchases.size(); i++)
            {
                if (unpsongID.equals(mPurchases.get(i).getOrderId()))
                {
                    consumeServer(mPurchases.get(i),result);
                }
            }
        } else
        {
            if(getmPurchases() != null) UnityPlugin.instance().logPurchaseData(unpsongID, "18", "orderId-" + unpsongID + "-getmPurchases-" + getmPurchases().size());
            else UnityPlugin.instance().logPurchaseData(unpsongID, "19", "orderId-" + unpsongID);
        }
    }

    /**
     * Consumes every pending purchase of this SKU, passing "0" as the result so a matching user
     * gets PurchaseSuccess.
     */
    public void consumeServer(String paySku)
    {
        for (Purchase p : getmPurchases())
        {
            if (paySku.equals(p.getSku()))
            {
                consumeServer(p,"0");
            }
        }
    }

    /**
     * Tells Unity of success only for the user who made the purchase, then consumes it in every
     * case.
     */
    public void consumeServer(final Purchase purchase, String result)
    {
        String developerPayload = purchase.getDeveloperPayload();
        String uid = getPayloadUid(developerPayload);
        String country = getPayloadCountry(developerPayload);
        // Both the uid and the country from the payload must equal the current ones, so a purchase
        // made under another account is consumed without PurchaseSuccess.
        if(UnityPlugin.instance().getUid() != null && UnityPlugin.instance().getUid().equals(uid)
                && UnityPlugin.instance().getCountry() != null && UnityPlugin.instance().getCountry().equals(country)){
            // Example: result "0" sends PurchaseSuccess, while "1" or an empty result sends
            // nothing, yet the purchase is still consumed below.
            if(!TextUtils.isEmpty(result) && !"1".equals(result)) {
                UnityPlayer.UnitySendMessage("DontDestory", "PurchaseSuccess", purchase.getSku());
            }
        }
        CommonTools.logDebug(TAG, "consumeServer: " + developerPayload);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if ((mHelper != null ))
                {
                    try
                    {
                        // Removal from mPurchases happens in mConsumeFinishedListener, not here.
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e)
                    {
                        e.printStackTrace();
                        UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "4", "consumeServer-" + e.toString() + "-" + purchase.toString());
                    } catch ( Exception e){
                        e.printStackTrace();

                    }

                }
            }
        });
    }

    /**
     * Asks for details of every SKU in both lists; mQueryFinishedListener turns them into the
     * store list and also starts the owned-purchase query.
     */
    public void queryInventoryAsync()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Chips come before coins, the same order used when building the JSON list.
                ArrayList<String>AllSkus = new ArrayList<String>();
                for (String s : skusChips)
                {
                    AllSkus.add(s);
                }
                for (String s : skusCoins)
                {
                    AllSkus.add(s);
                }
                if (mHelper != null)
                {
                    try
                    {
                        mHelper.queryInventoryAsync(true, AllSkus, null, mQueryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e)
                    {
                        e.printStackTrace();
                        UnityPlugin.instance().logPurchaseData("", "5", "queryInventoryAsync-" + e.toString());
                    } catch ( Exception e){
                        e.printStackTrace();

                    }
                }
            }
        });
    }

    /**
     * Checks run in order: uid, country, an already owned SKU, then helper state; each failure
     * returns without opening the purchase screen.
     */
    public void purchase(final String paySku)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(TextUtils.isEmpty(UnityPlugin.instance().getUid())){
                    CommonTools.logDebug(TAG, "uis is empty!");
                    UnityPlugin.instance().logPurchaseData("", "6", "purchase-uid is null");
                    return ;
                }

                if(TextUtils.isEmpty(UnityPlugin.instance().getCountry())){
                    CommonTools.logDebug(TAG, "country is empty!");
                    UnityPlugin.instance().logPurchaseData("", "6", "purchase-country is null");
                    return ;
                }
                // An owned but unconsumed purchase of the same SKU is sent for checking again
                // instead of being bought twice.
                if (getmPurchases() != null)
                {
                    ArrayList<Purchase> tem = (ArrayList<Purchase>) getmPurchases().clone();
                    for (Purchase p : tem)
                    {
                        if (paySku.equals(p.getSku()))
                        {
                            ownedSkus = paySku;
                            UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentProcess", "true");
                            consumeHttpServer(p);
                            UnityPlugin.instance().logPurchaseData(p.getOrderId(), "7", "purchase-" + p.toString());
                            return;
                        }
                    }
                }
                // The helper checks come after the owned-SKU check, so resending an owned purchase
                // works even while an async operation is in progress.
                if (mHelper == null)
                {
                    CommonTools.logDebug(TAG, "OpenIAB UnityPlugin not initialized!");
                    return;
                }
                if (!mHelper.isSetupDone())
                {
                    return;
                }
                if (mHelper.isAsyncInProgress())
                {
                    return;
                }
                UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "true");
                Intent intent = new Intent(UnityPlayer.currentActivity, RechargeActivity.class);
                intent.putExtra("sku", paySku);
                // Payload format "uid-country", e.g. "1234-us", which getPayloadUid and
                // getPayloadCountry split on '-' into "1234" and "us".
                intent.putExtra("payload", UnityPlugin.instance().getUid() + "-" + UnityPlugin.instance().getCountry());
                UnityPlayer.currentActivity.startActivity(intent);
                // Recorded after the activity starts, for use in the failure branch of
                // mPurchaseFinishedListener.
                currentSkus = paySku;
            }
        });
    }

    /**
     * Picks the chip and coin SKU lists by version tag; a tag not listed, including null, falls to
     * the last branch.
     */
    private void initData()
    {
        String tag0 = "gold_55";
        String tag1 = "gold_5";

        String tag2 = "";
        String tag3 = "";
        String tagX0 = "gold_27";
        String tagX1 = "gold_288";
        // Only the exact string "false" selects the "_1" variants of the third and fourth coin
        // SKUs; any other value keeps gold_27 and gold_288.
        if ("false".equals(UnityPlugin.instance().getGoldTag()))
        {
            tag2 = "gold_27_1";
            tag3 = "gold_288_1";

        }
        else{
            tag2 = tagX0;
            tag3 = tagX1;
        }

        String versionTag = UnityPlugin.instance().getVersionTag();
        // Example: "ukraine" yields four chip and four coin SKUs, while "world" yields six of each
        // ending in gamemoney_20000000 and gold_1250.
        if ("indiaen".equals(versionTag)
                || "canada".equals(versionTag) //加拿大
                || "canadafr".equals(versionTag)
                || "hu".equals(versionTag)//匈牙利
                || "no".equals(versionTag)//挪威
                || "cz".equals(versionTag)//捷克
                || "la".equals(versionTag)
                || "polska".equals(versionTag)//波兰
                || "th".equals(versionTag)//泰国
                || "romania".equals(versionTag)//罗马尼亚
                || "sv".equals(versionTag)

                )
        {
            skusChips = new String[]{
                    "gamemoney_880000",
                    "gamemoney_80000",
                    "gamemoney_420000",
                    "gamemoney_4600000",
                    "gamemoney_9600000",
                    "gamemoney_14760000"};
            skusCoins = new String[]{tag0, tag1, tag2, tag3, "gold_600", "gold_923"};
        }
        else if ("rus".equals(versionTag)
                || "br".equals(versionTag)
                || "portugal".equals(versionTag)

                )
        {
            skusChips = new String[]{
                    "gamemoney_880000",
                    "gamemoney_80000",
                    "gamemoney_420000",
                    "gamemoney_4600000",
                    "gamemoney_9600000"};
            skusCoins = new String[]{tag0, tag1, tag2, tag3, "gold_600"};
        }
        else if ("ukraine".equals(versionTag))
        {
            skusChips = new String[]{
                    "gamemoney_880000",
                    "gamemoney_80000",
                    "gamemoney_420000",
                    "gamemoney_4600000"};
            skusCoins = new String[]{tag0, tag1, tag2, tag3};
        } else if ("world".equals(versionTag))
        {
            skusChips = new String[]{
                    "gamemoney_880000",
                    "gamemoney_80000",
                    "gamemoney_420000",
                    "gamemoney_4600000",
                    "gamemoney_9600000",
                    "gamemoney_20000000"};
            skusCoins = new String[]{tag0, tag1, tag2, tag3, "gold_600", "gold_1250"};
        }
        else
        {
            skusChips = new String[]{
                    "gamemoney_880000",
                    "gamemoney_80000",
                    "gamemoney_420000",
                    "gamemoney_4600000",
                    "gamemoney_9600000",
                    "gamemoney_19400000"};
            skusCoins = new String[]{tag0, tag1, tag2, tag3, "gold_600", "gold_1212"};
        }
    }

    /**
     * Logs the payload and returns true for any purchase.
     */
    boolean verifyDeveloperPayload(Purchase p)
    {
        String payload = p.getDeveloperPayload();
        CommonTools.logDebug(TAG, "verifyDeveloperPayload: " + payload);
        return true;
    }

    /**
     * Only logs the message.
     */
    void complain(String message)
    {
        CommonTools.logDebug(TAG, "**** TrivialDrive Error: " + message);
    }

    private String[] skusChips = null;
    private String[] skusCoins = null;

    private IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Called when the purchase-updated broadcast arrives and re-reads owned purchases on the UI
     * thread.
     */
    IabBroadcastReceiver.IabBroadcastListener iabBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener()
    {
        @Override
        public void receivedBroadcast()
        {
            CommonTools.logDebug(TAG, "IabBroadcastListener receivedBroadcast");
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mHelper != null)
                    {
                        try
                        {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e)
                        {
                            e.printStackTrace();
                            UnityPlugin.instance().logPurchaseData("", "1", "iabBroadcastListener-" + e.toString());
                        } catch ( Exception e){
                            e.printStackTrace();

                        }
                    }
                }
            });
        }
    };

    /**
     * Collects owned purchases of known SKUs into mPurchases, then sends every pending purchase
     * for server checking.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            CommonTools.logDebug(TAG, "QueryInventoryFinishedListener");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure())
            {
                complain("Failed to query inventory: " + result);
                UnityPlugin.instance().logPurchaseData("", "8", "mGotInventoryListener-" + result.toString());
                return;
            }
            // Only SKUs in the two lists are looked at; owned purchases of other SKUs are ignored.
            if (inventory == null) return;
            for (String sku : skusChips)
            {
                Purchase unFinishpurchase = inventory.getPurchase(sku);
                if (unFinishpurchase != null && getmPurchases() != null)
                {
                    AddPurchase(unFinishpurchase);
                }
            }
            for (String sku : skusCoins)
            {
                Purchase unFinishpurchase = inventory.getPurchase(sku);
                if (unFinishpurchase != null && getmPurchases() != null)
                {
                    AddPurchase(unFinishpurchase);
                }
            }

            // Includes purchases already pending from earlier, so each inventory refresh resends
            // all of them.
            if (getmPurchases() != null && getmPurchases().size() > 0)
            {
                for (Purchase p : getmPurchases())
                {
                    consumeHttpServer(p);
                    CommonTools.logDebug(TAG, "onQueryInventoryFinished: " + p.toString());
                }
            }
            CommonTools.logDebug(TAG, "QueryInventoryFinishedListener mPurchases.size: " + getmPurchases().size());
        }
    };

    /**
     * Handles the result of one purchase flow; the finish broadcast goes out first, even when the
     * helper was already disposed.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    UnityPlayer.currentActivity.sendBroadcast(new Intent("com.seltebex.texaspoker.ACTION_FINISH"));
                    if (mHelper == null) return;
                    if (result.isFailure())
                    {
                        UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "false");
                        // currentSkus is the SKU passed to purchase() most recently.
                        UnityPlayer.UnitySendMessage("DontDestory", "PurchaseCancelled", currentSkus);
                        complain("Error purchasing: " + result);
                        // For response 7 Unity is told to show a restart prompt and owned
                        // purchases are re-read; response 2 sends a different message instead.
                        if (result.getResponse() == 7)
                        {
                            UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentRestart", "true");
                            try
                            {
                                queryInventory();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else if (result.getResponse() == 2)
                        {
                            UnityPlayer.UnitySendMessage("DontDestory", "DisablePurchaseShowSwitchApp", "");
                        }
                        return;
                    }
                    if (!verifyDeveloperPayload(purchase))
                    {
                        complain("Error purchasing. Authenticity verification failed.");
                        return;
                    }
                    // Added before sending, so VerifyReceiptFinish can find the purchase by order
                    // id.
                    AddPurchase(purchase);
                    UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "true");
                    consumeHttpServer(purchase);
                }
            };

    /**
     * Removes the purchase from the pending list whether or not the consume succeeded, then hides
     * loading.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new
            IabHelper.OnConsumeFinishedListener()
            {
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    RemovePurchase(purchase);
                    UnityPlayer.UnitySendMessage("DontDestory", "ShowLoading", "false");
                    // Only a resent owned purchase (set in purchase()) closes the payment-process
                    // view.
                    if (purchase.getSku() != null && purchase.getSku().equals(ownedSkus))
                    {
                        ownedSkus = "";
                        UnityPlayer.UnitySendMessage("DontDestory", "ShowPaymentProcess", "false");
                    }
                    CommonTools.logDebug(TAG, "--mConsumeFinishedListener: " + purchase.getSku() + "--" + result.toString());
                    if (mHelper == null) return;
                    if (result.isSuccess())
                    {
                        CommonTools.logDebug(TAG, "onConsumeFinished success mPurchases sizes: " + getmPurchases().size());
                    } else
                    {
                        complain("Error while consuming: " + result);
                        UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "9", "mConsumeFinishedListener-" + result.toString() + "-" + purchase.toString());
                    }
                }
            };

    /**
     * Builds {"productId": sku, "price": price}; on a JSON error it returns whatever fields were
     * already set.
     */
    private String jsonString(SkuDetails details)
    {
        JSONObject mJsObj = new JSONObject();
        try
        {
            mJsObj.put("productId", details.getSku());
            mJsObj.put("price", details.getPrice());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return mJsObj.toString();
    }

    /**
     * Builds a JSON array of product details for the store view; it first starts the
     * owned-purchase query so that runs even when this query fails.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new
            IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    try
                    {
                        queryInventory();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if (mHelper == null) return;
                    if (result.isFailure()) return;
                    if (inventory == null) return;
                    // Each detail is followed by a comma, and the last character is removed
                    // afterwards.
                    StringBuilder mListSku = new StringBuilder("[");
                    for (String sku : skusChips)
                    {
                        if (inventory.hasDetails(sku))
                        {
                            SkuDetails s = inventory.getSkuDetails(sku);
                            mListSku.append(jsonString(s));
                            mListSku.append(",");
                        }
                    }
                    for (String sku : skusCoins)
                    {
                        if (inventory.hasDetails(sku))
                        {
                            SkuDetails s = inventory.getSkuDetails(sku);
                            mListSku.append(jsonString(s));
                            mListSku.append(",");
                        }
                    }
                    // With no details, the builder holds just "[", which this removes, giving "]"
                    // after the append; with one or more, it removes the trailing comma.
                    mListSku.deleteCharAt(mListSku.length() - 1);
                    mListSku.append("]");
                    CommonTools.logDebug(TAG, "mQueryFinishedListener:　" + mListSku.toString());
                    // Catches the no-details case, where the result is "]" of length 1, so Unity
                    // gets no empty list.
                    if (mListSku.length() < 10) return;
                    UnityPlayer.UnitySendMessage("StoreView", "OnQueryInventorySucceeded", mListSku.toString());
                }
            };

    /**
     * Keeps at most one purchase per SKU: a second purchase of a SKU already listed is ignored,
     * even with a different order id.
     */
    private void AddPurchase(Purchase purchase)
    {
        if (getmPurchases() == null)
        {
            setmPurchases(new ArrayList<Purchase>());
        }
        for (int i = 0; i < getmPurchases().size(); i++)
        {
            if (getmPurchases().get(i).getSku().equals(purchase.getSku()))
            {
                return;
            }
        }
        getmPurchases().add(purchase);
    }

    /**
     * Removes every entry with the purchase's SKU, not just the matching order id.
     */
    private void RemovePurchase(Purchase purchase)
    {
        if (getmPurchases() == null)
        {
            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "10", "RemovePurchase-" + purchase.toString());
            return;
        }
        for (int i = 0; i < getmPurchases().size(); i++)
        {
            if (getmPurchases().get(i).getSku().equals(purchase.getSku()))
            {
                getmPurchases().remove(i);
                // Steps back after remove() so the element shifted into index i is also checked.
                i--;
            }
        }
    }

    /**
     * Returns the part before the first '-' of the trimmed payload, or "" for an empty or null
     * payload.
     */
    private String getPayloadUid(String loaddata)
    {
        CommonTools.logDebug(TAG, "getPayloadUid:　" + loaddata);
        if (TextUtils.isEmpty(loaddata)) return "";
        try
        {
            String[] StrData = loaddata.trim().split("-");
            if (StrData != null && StrData.length > 0)
            {
                return StrData[0];
            } else
            {
                return "";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the second '-'-separated part, e.g. "us" from "1234-us"; a payload with no '-' gives
     * "".
     */
    private String getPayloadCountry(String loaddata)
    {
        CommonTools.logDebug(TAG, "getPayloadCountry:　" + loaddata);
        if (TextUtils.isEmpty(loaddata)) return "";
        try
        {
            String[] StrData = loaddata.trim().split("-");
            if (StrData != null && StrData.length > 1)
            {
                return StrData[1];
            } else
            {
                return "";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}

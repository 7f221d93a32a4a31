/*
 * Drives one-time item purchases through Play's bound billing service. startSetup binds the
 * service and checks support; only then may launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync run, and disposeWhenFinished unbinds. A purchase spans two calls:
 * launchPurchaseFlow stores the request code and listener and opens Play's screen, and
 * handleActivityResult matches the code, clears them and verifies the signature. flagStartAsync
 * and flagEndAsync bracket every operation under mAsyncLock, and flagEndAsync also carries out a
 * deferred dispose. Failures come back as IabResult codes, either Play's own or this class's
 * negative ones, while calling before setup or during another operation throws.
 */
package com.seltebex.texaspoker.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.billing.Security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Helper for Play's in-app billing v3 service (one-time "inapp" items).
 *
 * Only one asynchronous operation runs at a time; starting another meanwhile throws
 * {@link IabAsyncInProgressException}. Inventory queries and consumes run on a background
 * thread; every listener is called on the main thread, after the operation has ended, so a
 * listener may start the next operation.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IAB Helper error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Used by querySkuDetails to split the sku list into batches.
     */
    private static final int SKU_DETAILS_BATCH_SIZE = 20;

    // Keys of Play's response bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /** Thrown when an operation starts while another one is still in progress. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    /**
     * Checked by onServiceConnected, so a connection that arrives after dispose neither sets
     * mService nor reports setup.
     */
    boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync reads it, clears it and
     * then disposes.
     */
    boolean mDisposeAfterAsync = false;

    // Guarded by mAsyncLock
    final Object mAsyncLock = new Object();
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in log and exception messages; it is empty when
     * none runs.
     */
    String mAsyncOperation = "";

    Context mContext;
    final String mPackageName;
    final String mSignatureBase64;
    /**
     * Bound to the main looper so worker threads can hand their results back to the main thread.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before the connection, after a disconnect and after dispose; service() turns null into
     * a RemoteException, so each operation reports it as IABHELPER_REMOTE_EXCEPTION.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    // The pending purchase flow; -1 when none
    int mRequestCode = -1;
    /**
     * Holds a listener only while a purchase screen is open; every path that ends the flow clears
     * it, so the listener is called at most once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx
     *            The context; its application context binds the billing service.
     * @param base64PublicKey
     *            The app's public key from the Play console, used to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is used for binding so the binding isn't tied to the lifetime of
        // the calling activity.
        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds Play's billing service and checks that it supports in-app items. The listener is
     * called once, on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup runs only once per helper.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits both the service query and the bind to Play's package.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // When no service resolves, the listener is called synchronously, before startSetup
        // returns.
        if (services == null || services.isEmpty()) {
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = service().isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // mSetupDone becomes true only after the support check passes, so checkSetupDone
                // in each operation also rejects devices without in-app billing v3.
                mSetupDone = true;
                finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // When bindService returns false, no connection callback follows, so the failure is
        // reported here; otherwise the listener waits for onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Runs the listener on the thread that got here: the caller's thread for early failures, the
     * main thread for the service-connection callback.
     */
    private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished. " + result);
        if (listener != null) listener.onIabSetupFinished(result);
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        synchronized (mAsyncLock) {
            return mAsyncInProgress;
        }
    }

    /**
     * Unbinds the billing service: at once, or when the operation in progress ends. The helper
     * can't be used afterwards.
     */
    public void disposeWhenFinished() {
        synchronized (mAsyncLock) {
            // Unbinding is deferred while an operation holds the flag; flagEndAsync performs it
            // when that operation ends.
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation (" + mAsyncOperation + ") finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Drops the service and listener references so nothing is called after disposal, and sets
     * mDisposed to stop a late onServiceConnected.
     */
    private void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts buying an item: opens Play's purchase screen for a result with the given request
     * code. The listener is called from {@link #handleActivityResult}, or at once on failure.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The setup check runs before the flag is taken, so a call before setup throws
        // IllegalStateException without leaving the flag set.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is passed to Play as this purchase's developer payload.
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            @SuppressWarnings("deprecation")
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                    ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
            if (pendingIntent != null) {
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // The request code and listener are stored before the screen starts, because
                // handleActivityResult matches against them later.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The async flag stays set after this return and is released only in
                // handleActivityResult, so no other operation can start while the purchase screen
                // is open.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // An OK code without an intent still fails, as IABHELPER_BAD_RESPONSE; a Play error
            // code is passed through unchanged.
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Unable to buy item " + sku);
        } catch (SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent for sku " + sku);
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logDebug("In-app billing error: " + result);
        // Every failure path releases the flag and clears the pending state before calling the
        // listener, so the listener can start another operation.
        mRequestCode = -1;
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Handles the result of the purchase screen; call it from the activity's onActivityResult.
     *
     * @return false if the request code is not the pending purchase flow's, true if it was handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes return false, so the activity can handle them itself.
        if (requestCode != mRequestCode) return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mRequestCode = -1;
        mPurchaseListener = null;
        // Clearing the pending state before checking the result means even a malformed result ends
        // the flow.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int response = getResponseCode(data.getExtras());
            // A purchase needs both RESULT_OK and code 0; RESULT_OK with an error code reports
            // Play's code, and a cancel maps to BILLING_RESPONSE_RESULT_USER_CANCELED whatever the
            // bundle holds.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                logDebug("Successful resultcode from purchase activity. Purchase data: " + purchaseData);
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // The Purchase is parsed before verification so the failure message can
                        // name its sku; a parse error leaves purchase null.
                        purchase = new Purchase(purchaseData, dataSignature);
                        if (Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        } else {
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                    "Signature verification failed for sku " + purchase.getSku());
                            // An unverified purchase is never handed to the listener.
                            purchase = null;
                        }
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    } catch (IOException e) {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                "Signature verification failed for sku " + purchase.getSku() + ": " + e.getMessage());
                        purchase = null;
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase finished. " + result);
        // The listener gets a null purchase on every failure.
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Queries owned items only, without item details.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the owned items and, with querySkuDetails, the details of those and of itemSkus.
     * Subscriptions are not queried: subsSkus is accepted but ignored.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
            List<String> subsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The blocking service calls run on a new thread, and the result goes back through
        // mMainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, itemSkus);
                } catch (IabException e) {
                    // On failure inv stays null, so the listener gets either an inventory with an
                    // OK result or an error with null, never both.
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A dispose deferred by disposeWhenFinished runs here, before the listener
                        // is called.
                        flagEndAsync();
                        logDebug("Query inventory finished. " + finalResult);
                        if (listener != null) listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Maps each checked failure to its own code: RemoteException to IABHELPER_REMOTE_EXCEPTION,
     * JSONException to IABHELPER_BAD_RESPONSE and IOException to IABHELPER_VERIFICATION_FAILED.
     * IabExceptions thrown by the queries pass through with Play's code.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> itemSkus) throws IabException {
        Inventory inv = new Inventory();
        try {
            queryPurchases(inv);
            if (querySkuDetails) {
                querySkuDetails(inv, itemSkus);
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        } catch (IOException e) {
            throw new IabException(IABHELPER_VERIFICATION_FAILED, "Invalid public key while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Pages through getPurchases until Play returns no continuation token; on each page the sku,
     * data and signature lists are parallel by index.
     */
    private void queryPurchases(Inventory inv) throws IabException, RemoteException, JSONException, IOException {
        String continueToken = null;
        do {
            logDebug("Calling getPurchases with continuation token: " + continueToken);
            Bundle ownedItems = service().getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signature lists of unequal length would pair data with the wrong signature,
            // so the whole query fails; ownedSkus is only used for logging, with a bounds check.
            if (ownedSkus == null || purchaseDataList == null || signatureList == null
                    || purchaseDataList.size() != signatureList.size()) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bad response from getPurchases.");
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // An entry that fails signature verification is skipped and logged, not reported
                // as an error, so the inventory holds only verified purchases.
                if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    // addPurchase keys by sku, so a later purchase of the same sku replaces an
                    // earlier one.
                    inv.addPurchase(new Purchase(purchaseData, signature));
                } else {
                    logDebug("Purchase signature verification FAILED for sku "
                            + (i < ownedSkus.size() ? ownedSkus.get(i) : "?") + ", not added to inventory.");
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    private void querySkuDetails(Inventory inv, List<String> moreSkus) throws IabException, RemoteException, JSONException {
        // getAllOwnedSkus returns a new list, so adding the extra skus leaves the inventory's map
        // untouched.
        List<String> skuList = inv.getAllOwnedSkus();
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                // Duplicates are dropped, so each sku is requested once.
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // Play accepts at most SKU_DETAILS_BATCH_SIZE skus a call
        for (int from = 0; from < skuList.size(); from += SKU_DETAILS_BATCH_SIZE) {
            Bundle querySkus = new Bundle();
            // The sublist is copied because the Bundle takes an ArrayList; e.g. 45 skus give the
            // ranges 0–20, 20–40 and 40–45.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(
                    skuList.subList(from, Math.min(from + SKU_DETAILS_BATCH_SIZE, skuList.size()))));
            Bundle skuDetails = service().getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
            int response = getResponseCode(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // One failed batch aborts the whole query, and details from earlier batches are
                // discarded with the inventory.
                throw new IabException(response, "Error querying sku details.");
            }
            ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (detailsList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails returned a bundle with no details list.");
            }
            for (String json : detailsList) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
    }

    /** Consumes an owned item so it can be bought again. The listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Consuming uses the purchase token; the sku appears only in messages.
                String sku = purchase.getSku();
                IabResult result;
                try {
                    logDebug("Consuming sku: " + sku + ", token: " + purchase.getToken());
                    int response = service().consumePurchase(API_VERSION, mPackageName, purchase.getToken());
                    // A non-zero code from Play is returned in the result rather than thrown.
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Successful consume of sku " + sku)
                            : new IabResult(response, "Error consuming sku " + sku);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        logDebug("Consume finished. " + finalResult);
                        if (listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * mService is read once into a local, so a disconnect on another thread can't null it between
     * the check and the return.
     */
    private IInAppBillingService service() throws RemoteException {
        IInAppBillingService service = mService;
        if (service == null) throw new RemoteException("Billing service is not connected.");
        return service;
    }

    /** Reads RESPONSE_CODE from Play's response; a missing code means OK, as Play omits it then. */
    @SuppressWarnings("deprecation")
    private static int getResponseCode(Bundle b) {
        // A null bundle, such as from an intent without extras, counts as a bad response.
        if (b == null) return IABHELPER_BAD_RESPONSE;
        Object o = b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Any Number type is accepted, e.g. a Long 0 gives 0; any other type counts as a bad
        // response.
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * The check and the set happen under one lock, so two threads can never both start an
     * operation.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /**
     * The dispose decision is read and cleared under the lock, while dispose itself runs outside
     * it.
     */
    private void flagEndAsync() {
        boolean dispose;
        synchronized (mAsyncLock) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
            dispose = mDisposeAfterAsync;
            mDisposeAfterAsync = false;
        }
        if (dispose) dispose();
    }

    private void logDebug(String msg) {
        // Nothing is logged unless enableDebugLogging(true) was called.
        if (mDebugLog) CommonTools.logDebug(TAG, msg);
    }
}

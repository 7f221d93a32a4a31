/*
 * Hosts the older IabHelper purchase flow in its own activity. onCreate reads the "sku" and
 * "payload" extras and launches the flow through BillingManager's helper, with RC_REQUEST and
 * BillingManager's finish listener. The result comes back in onActivityResult and is handed to the
 * same helper. The activity closes itself when an ACTION_FINISH broadcast arrives, through a
 * receiver registered in onCreate and unregistered in onDestroy.
 */
package com.seltebex.texaspoker.purchase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.iap.IabHelper;

public class RechargeActivity extends Activity {

    private static final String TAG = "UnityPlugin";
    // request code we use when launching the purchase flow
    private static final int RC_REQUEST = 10001;

    public static final String ACTION_FINISH = "com.seltebex.texaspoker.ACTION_FINISH";

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                CommonTools.logDebug(TAG, "Finish broadcast was received");
                // The isFinishing check skips finish() when the activity is already closing.
                if (!isFinishing()) {
                    finish();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_FINISH);
        registerReceiver(broadcastReceiver, filter);

        Intent intent = getIntent();
        String sku = intent.getStringExtra("sku");
        String payload = intent.getStringExtra("payload");
        // Without a helper nothing is launched, and the activity stays open until a finish
        // broadcast arrives or the user leaves.
        if (BillingManager.instance().getIabHelper() != null) {
            try {
                BillingManager.instance().getIabHelper().launchPurchaseFlow(RechargeActivity.this, sku, RC_REQUEST,
                        BillingManager.instance().mPurchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                UnityPlugin.instance().logPurchaseData("","11","RechargeActivity-"+e.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is called only when a helper exists and does not take the result; when there is no
        // helper, the else branch still logs the result as handled.
        if (BillingManager.instance().getIabHelper() != null && !BillingManager.instance().getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            CommonTools.logDebug(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}

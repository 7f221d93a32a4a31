// Stand-in for the Play Billing Library's BillingHelper: only the warning log that billing.Security uses.
package com.android.billingclient.util;

import android.util.Log;

public final class BillingHelper {
    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }
}

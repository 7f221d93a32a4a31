// Stand-in for Google Play's purchase screen that the v3 buy intent opens: it buys the sku
// from PlayStore at once and finishes with Play's result (paid: RESULT_OK with the purchase,
// unpaid: RESULT_CANCELED with RESPONSE_CODE 1, user canceled).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayStoreActivity extends Activity {
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "payload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] purchase = PlayStore.buy(getIntent().getStringExtra(EXTRA_SKU),
                getIntent().getStringExtra(EXTRA_PAYLOAD));
        Intent data = new Intent();
        if (purchase != null) {
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
            data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            setResult(RESULT_OK, data);
        } else {
            data.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}

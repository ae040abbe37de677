/*
 * Bridges a Huawei payment that needs a UI step into an activity result. It takes the Status out
 * of the StatusFix extra, starts its resolution for REQUEST_PAY, parses the returned intent into a
 * PurchaseResultInfo and passes the code and info to the current HuaweiBilling, then finishes.
 * When no payment UI can be started, it reports code 1 with no info at once.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

/**
 * Starts the payment UI of the Status given as extra "resolution" (a StatusFix) and hands its
 * result to the running HuaweiBilling.
 */
public class HuaweiBillingProxyActivity extends Activity {
    private static final int REQUEST_PAY = 4001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the payment UI started by the first onCreate is still pending, and its
        // result arrives in onActivityResult, so it must not be launched a second time.
        if (savedInstanceState != null) {
            return; // recreated: the payment UI is already running
        }
        StatusFix fix = (StatusFix) getIntent().getSerializableExtra("resolution");
        // take() removes the Status from memory, so it can be used only once. In a restarted
        // process the map is empty and this yields null.
        Status status = fix != null ? fix.take() : null;
        try {
            if (status == null) {
                // Throwing here sends a missing Status down the same failure path as a failed
                // launch.
                throw new IntentSender.SendIntentException("no resolution in this process");
            }
            status.startResolutionForResult(this, REQUEST_PAY);
        } catch (IntentSender.SendIntentException e) {
            MRGSLog.error("HuaweiBillingProxyActivity: cannot start the payment: " + e);
            deliver(1, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAY) {
            PurchaseResultInfo info = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            deliver(info.getReturnCode(), info);
        }
    }

    private void deliver(int returnCode, PurchaseResultInfo info) {
        MRGSBilling billing = MRGSBilling.getInstance();
        // When the running billing is not HuaweiBilling, the result is dropped, but the activity
        // still finishes.
        if (billing instanceof HuaweiBilling) {
            ((HuaweiBilling) billing).onPurchaseResult(returnCode, info);
        }
        finish();
    }
}

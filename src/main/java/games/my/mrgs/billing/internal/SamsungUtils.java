/*
 * Maps the MRGS Samsung billing operation mode to the mode of the Samsung IAP helper; TEST and
 * TEST_FAILURE go to their test modes and any other value goes to production.
 */
package games.my.mrgs.billing.internal;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

public final class SamsungUtils {
    private SamsungUtils() {
    }

    public static HelperDefine.OperationMode toSamsungOperationMode(MRGSSamsungBillingParams.OperationMode mode) {
        switch (mode) {
            case TEST:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            case TEST_FAILURE:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            // A null mode throws NullPointerException at the switch, before any case is reached.
            default:
                return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        }
    }
}

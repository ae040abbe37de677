// Stand-in for the Amazon Appstore SDK, not the real one.
// Its licence check always refuses.
package com.amazon.device.drm;

import android.content.Context;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

public final class LicensingService {
    private LicensingService() {
    }

    public static void verifyLicense(Context context, LicensingListener listener) {
        new Thread(() -> listener.onLicenseCommandResponse(
                new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED))).start();
    }

    public static String getAppstoreSDKMode() { return AppstoreSDKModes.PRODUCTION.name(); }
}

// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.function.Supplier;

public class Status {
    private final int code;
    private final String message;
    private final Supplier<Intent> resolution; // runs the payment, gives its result Intent

    public Status(int code, String message, Supplier<Intent> resolution) {
        this.code = code;
        this.message = message;
        this.resolution = resolution;
    }

    public int getStatusCode() { return code; }
    public String getStatusMessage() { return message; }
    public boolean hasResolution() { return resolution != null; }

    /** Pays, then calls activity.onActivityResult(requestCode, RESULT_OK, data) on the main thread. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        // Unlike the real Status, which launches the store's payment activity, this runs the
        // payment at once on the calling thread and always delivers RESULT_OK.
        Intent data = resolution.get();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The stand-in's user is always signed in. */
public final class GaaSignInClient {
    public interface OnAuthListener {
        void onResponse(SignInResult result);
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(new SignInResult(0)));
    }
}

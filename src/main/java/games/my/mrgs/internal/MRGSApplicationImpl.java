/*
 * Holds the app's ids and its version and build as read from the package manager, and counts
 * foreground time across sessions. MRGServiceImpl calls onSessionStart and onSessionEnd as the app
 * comes to the front and leaves it. The running session's start is kept as an elapsedRealtime
 * stamp, and finished time is added into the user-defaults total under ALL_SESSION_KEY. Each
 * method that touches the stamp is synchronized, so a read and a session end cannot interleave.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;

public final class MRGSApplicationImpl extends MRGSApplication {
    private static final String ALL_SESSION_KEY = "allSessionKey";

    private final String appId;
    private final String appSecret;
    private final String version;
    private final String build;
    /**
     * -1 marks that no session is running. elapsedRealtime counts from boot and is never negative,
     * so any stamp taken is 0 or more.
     */
    private long sessionStartedAt = -1;

    MRGSApplicationImpl(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        String version = "";
        String build = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null".
            version = String.valueOf(info.versionName);
            build = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
            // An app always finds itself; the empty strings are never used.
        }
        this.version = version;
        this.build = build;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public String getApplicationVersion() {
        return version;
    }

    @Override
    public String getApplicationBuild() {
        return build;
    }

    /**
     * All the time the app has been in front, over every session, in seconds.
     */
    public synchronized long getTotalSessionTime() {
        // Whole seconds only: 2500 ms of a running session counts as 2.
        long running = sessionStartedAt < 0 ? 0 : (SystemClock.elapsedRealtime() - sessionStartedAt) / 1000L;
        return MRGS.getUserDefaults(ALL_SESSION_KEY, 0) + running;
    }

    synchronized void onSessionStart() {
        sessionStartedAt = SystemClock.elapsedRealtime();
    }

    synchronized void onSessionEnd() {
        if (sessionStartedAt >= 0) {
            // The running session is folded into the stored total before the stamp is cleared. For
            // example, a stored 100 plus 30 s running writes 130, and later reads return just 130
            // until the next start.
            MRGS.setUserDefaults(ALL_SESSION_KEY, getTotalSessionTime());
            sessionStartedAt = -1;
        }
    }
}

package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MRGSThreadUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {
    }

    /**
     * Posts the action to the UI thread, also when called from it, so it always runs after the
     * caller returns.
     */
    public static void runOnUiThread(Runnable action) {
        mainHandler.post(action);
    }

    public static void invokeInBackground(Runnable action) {
        background.execute(action);
    }
}

package games.my.mrgs;

import android.util.Log;

import games.my.mrgs.internal.MRGServiceImpl;

public final class MRGSLog {
    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(String message) {
        log(Log.DEBUG, message, null);
    }

    /**
     * Verbose: payloads and other long texts.
     */
    public static void vp(String message) {
        log(Log.VERBOSE, message, null);
    }

    public static void error(String message) {
        log(Log.ERROR, message, null);
    }

    public static void error(String message, Throwable cause) {
        log(Log.ERROR, message, cause);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        logCaller(false);
    }

    /**
     * Logs the name of the calling method, with the calling thread when asked.
     */
    public static void function(boolean withThread) {
        logCaller(withThread);
    }

    private static void logCaller(boolean withThread) {
        // 0 getStackTrace, 1 logCaller, 2 function, 3 the caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String text = caller.getClassName() + "." + caller.getMethodName();
        d(withThread ? text + " [" + Thread.currentThread().getName() + "]" : text);
    }

    private static void log(int priority, String message, Throwable cause) {
        String text = cause == null ? message : message + "\n" + Log.getStackTraceString(cause);
        Log.println(priority, TAG, String.valueOf(text));
        MRGServiceImpl.addLog(text);
    }
}

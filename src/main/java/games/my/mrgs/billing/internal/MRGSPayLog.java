package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * The steps of the current purchase, kept so that a failed purchase can be reported to the server
 * with its history.
 */
public final class MRGSPayLog {
    private static final MRGSPayLog instance = new MRGSPayLog();

    private final StringBuilder lines = new StringBuilder();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return instance;
    }

    public static void log(String tag, String message) {
        log(tag, message, null);
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        String line = tag + ": " + message + (product != null ? " " + product : "");
        MRGSLog.d(line);
        synchronized (instance) {
            instance.lines.append(line).append('\n');
        }
    }

    public synchronized void clear() {
        lines.setLength(0);
    }

    /**
     * Sends the kept steps with the reason of the failure, then starts a new history.
     */
    public synchronized void sendToServer(String reason) {
        MRGSRequest request = new MRGSRequest() {
            {
                mGet.put("action", "BankPayLog");
                mPost.put("reason", reason);
                mPost.put("log", lines.toString());
            }
        };
        lines.setLength(0);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}

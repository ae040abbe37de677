package games.my.mrgs.tracker;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.Map;

/**
 * Sends the game's events to the MRGS server.
 */
public final class MRGSTracker {
    private MRGSTracker() {
    }

    /**
     * Sends the event as action "trackEvent" with POST {"name", "params"}.
     */
    public static void trackEvent(String name, Map<String, Object> params) {
        send("trackEvent", new MRGSMap().addObject("name", name).addObject("params", params));
    }

    static void send(String action, MRGSMap post) {
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", action))
                .addObject("POST", post));
    }
}

package games.my.mrgs.tracker;

import games.my.mrgs.MRGSMap;

import java.util.Map;

/**
 * Ad revenue and ad events, sent to the MRGS server with POST {"network", "mediation", "currency",
 * "revenue", "params"}.
 */
public final class Tracker {
    private static final Tracker INSTANCE = new Tracker();

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    /**
     * Action "adRevenue": the revenue of an ad shown.
     */
    public void trackAdRevenue(String network, String mediation, String currency, double revenue, Map<String, String> params) {
        MRGSTracker.send("adRevenue", ad(network, mediation, currency, revenue, params));
    }

    /**
     * Action "trackEvent", as MRGSTracker.trackEvent, with the ad's fields.
     */
    public void trackAdEvent(String event, String network, String mediation, String currency, double revenue, Map<String, String> params) {
        MRGSTracker.send("trackEvent", ad(network, mediation, currency, revenue, params).addObject("name", event));
    }

    private static MRGSMap ad(String network, String mediation, String currency, double revenue, Map<String, String> params) {
        return new MRGSMap()
                .addObject("network", network)
                .addObject("mediation", mediation)
                .addObject("currency", currency)
                .addObject("revenue", revenue)
                .addObject("params", params);
    }
}

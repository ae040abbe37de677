/*
 * Writes one fixed debug line to the SDK log for each purchase step: purchasing, purchased,
 * canceled or failed. It keeps no state and cannot be instantiated.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;

/**
 * Marks the steps of a purchase in the SDK's log.
 */
final class BillingMetrics {
    private BillingMetrics() {
    }

    static void logPurchasingEvent() {
        MRGSLog.d("BillingMetrics: purchasing");
    }

    static void logPurchasedEvent() {
        MRGSLog.d("BillingMetrics: purchased");
    }

    static void logCanceledEvent() {
        MRGSLog.d("BillingMetrics: canceled");
    }

    static void logFailedEvent() {
        MRGSLog.d("BillingMetrics: failed");
    }
}

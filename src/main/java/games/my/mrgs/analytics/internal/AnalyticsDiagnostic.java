package games.my.mrgs.analytics.internal;

/**
 * The integration check's record of the AppsFlyer bridge: whether it was initialised and started.
 */
public final class AnalyticsDiagnostic {
    private volatile boolean initialized;
    private volatile boolean started;

    void initialized() {
        initialized = true;
    }

    void start() {
        started = true;
    }
}

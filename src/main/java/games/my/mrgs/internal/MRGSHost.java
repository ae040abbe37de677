package games.my.mrgs.internal;

/**
 * The MRGS server the SDK talks to: the base URL from the start's settings.
 */
public final class MRGSHost {
    private final String baseUrl;

    MRGSHost(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The base URL with no trailing slash; IllegalStateException when the settings gave none.
     */
    public String getBaseUrl() {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("MRGService: the server URL is not set");
        }
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }
}

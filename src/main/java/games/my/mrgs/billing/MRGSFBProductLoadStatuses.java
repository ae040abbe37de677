package games.my.mrgs.billing;

/**
 * Load states of a Facebook product, kept in its errorCode.
 */
public final class MRGSFBProductLoadStatuses {
    public static final int MRGS_FB_PRODUCT_LOAD_STATUS_NO_INFO = 1;

    private MRGSFBProductLoadStatuses() {
    }
}

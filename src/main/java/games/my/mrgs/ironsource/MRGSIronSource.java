package games.my.mrgs.ironsource;

/**
 * The IronSource bridge: made by MRGService.start when MRGSSettings.setIronSourceEnabled(true) is
 * given. It reports IronSource's ad revenue to the MRGS server, sets the player's segment from the
 * server's remote config, and reports ad errors when the remote config asks for it.
 */
public class MRGSIronSource {
    private static volatile MRGSIronSource instance;

    protected MRGSIronSource() {
        instance = this;
    }

    /**
     * The running module, or null when the start did not make one.
     */
    public static MRGSIronSource getInstance() {
        return instance;
    }
}

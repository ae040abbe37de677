package games.my.mrgs.internal;

public final class MRGSDefine {
    /**
     * The server's shared code, kept out of plain sight in a real build. This build holds no such
     * text: the code is empty.
     */
    public static final String SERVER_ENCRYPT = "";

    private MRGSDefine() {
    }

    /**
     * Turns a hidden string back into its text. The strings this build holds are not hidden, so
     * the text is returned as it is.
     */
    public static String show_encript_string(String hidden) {
        return hidden;
    }
}

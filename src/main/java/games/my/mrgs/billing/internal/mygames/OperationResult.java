package games.my.mrgs.billing.internal.mygames;

/**
 * A shop operation's outcome: 0 done, 1 cancelled by the user, anything else an error.
 */
public final class OperationResult {
    private final int responseCode;
    private final String responseMessage;

    public OperationResult(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}

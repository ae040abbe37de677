package games.my.mrgs.billing;

/**
 * Samsung Galaxy Store settings the game passes to the start (MRGSSettings.setSamsungBillingParams).
 */
public final class MRGSSamsungBillingParams {
    /**
     * The Galaxy Store's mode: PRODUCTION charges; TEST always succeeds and TEST_FAILURE always
     * fails, without charging.
     */
    public enum OperationMode { PRODUCTION, TEST, TEST_FAILURE }

    private OperationMode operationMode = OperationMode.PRODUCTION;

    public MRGSSamsungBillingParams setOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
        return this;
    }

    public OperationMode getOperationMode() {
        return operationMode;
    }

    @Override
    public String toString() {
        return "MRGSSamsungBillingParams{operationMode=" + operationMode + "}";
    }
}

/*
 * Groups the billing value types into one holder that cannot be instantiated. A products request
 * collects product id and product type pairs in a set and can list the bare ids. A purchase
 * request carries one product id, an optional developer payload fixed at construction, and mutable
 * extras: an old subscription id, a quantity and two account and profile identifiers. Response,
 * purchase result, transaction and product are declared only as interfaces, so their behaviour
 * lives in implementations elsewhere.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MRGSBillingEntities {

    /**
     * Whether adding the same id and type twice stores one entry depends on how MRGSPair defines
     * equality.
     */
    public static class MRGSBankProductsRequest {

        /**
         * Each item is paired with the product type passed with it. HashSet iteration has no
         * defined order.
         */
        private final Set<MRGSPair<String, String>> items = new HashSet<>();

        public MRGSBankProductsRequest() {
        }

        public MRGSBankProductsRequest(String item, String productType) {
            add(item, productType);
        }

        /**
         * Wraps the single id in a one-element list and reuses the collection overload, so both
         * paths store pairs the same way.
         */
        public void add(String item, String productType) {
            add(Collections.singletonList(item), productType);
        }

        /**
         * Every id in the collection is paired with the same productType. An empty collection adds
         * nothing.
         */
        public void add(Collection<String> items, String productType) {
            for (String item : items) {
                this.items.add(new MRGSPair<>(item, productType));
            }
        }

        /**
         * Returns the live set, so changes a caller makes to it alter this request.
         */
        public Set<MRGSPair<String, String>> getItems() {
            return this.items;
        }

        /**
         * The requested product ids.
         */
        public List<String> getIds() {
            // Builds a new list on each call, in the set's iteration order. The same id added with
            // two product types appears once for each pair.
            List<String> ids = new ArrayList<>();
            for (MRGSPair<String, String> item : items) {
                ids.add(item.first);
            }
            return ids;
        }

        /**
         * A products request carries no payload: each purchase brings its own.
         */
        public String getDeveloperPayload() {
            return null;
        }

        /**
         * True until an add call stores at least one pair.
         */
        public boolean isEmpty() {
            return this.items.isEmpty();
        }
    }

    public static class MRGSBankPurchaseRequest {

        private final String productId;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        /**
         * Starts empty, so getOldSubscriptionId() returns null until the setter is called.
         */
        private Optional<String> oldSubscriptionId = Optional.empty();
        /**
         * Final and set only by the constructors: the one-argument constructor leaves it empty,
         * and no setter can add a payload later.
         */
        private final Optional<String> developerPayload;
        /**
         * Defaults to 1. The setter stores any value without checking it.
         */
        private int quantity = 1;

        public MRGSBankPurchaseRequest(String productId) {
            this.productId = productId;
            this.developerPayload = Optional.empty();
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
        }

        public String getProductId() {
            return productId;
        }

        public String getOldSubscriptionId() {
            return oldSubscriptionId.orElse(null);
        }

        public void setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = Optional.of(oldSubscriptionId);
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }
    }

    /**
     * Interfaces only. Their behaviour, including what isError and getError report, comes from
     * implementations elsewhere.
     */
    public interface MRGSBankProductsResponse {

        List<MRGSBillingProduct> getValidItems();

        List<String> getInvalidItems();

        boolean isError();

        MRGSError getError();
    }

    public interface MRGSBankPurchaseResult {

        String getProductId();

        MRGSBillingProduct getPurchaseItem();

        MRGSBankTransaction getTransaction();

        String getDeveloperPayload();

        boolean isError();

        MRGSError getError();
    }

    public interface MRGSBankTransaction {

        String getRawPurchaseResult();

        String getSignature();

        String getTransactionId();

        int getQuantity();

        boolean isFirstForUser();

        boolean isFirstForDevice();

        boolean isFirstForApplication();
    }

    public interface MRGSBankProduct {

        String getSku();
    }

    /**
     * Private so that this class works only as a holder for the nested types.
     */
    private MRGSBillingEntities() {
    }
}

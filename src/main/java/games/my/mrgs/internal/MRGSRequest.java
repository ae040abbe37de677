/*
 * Builds the three maps that a request to the MRGS server is made of and wraps them for
 * MRGSTransferManager. Subclasses fill mGet, mPost and mSendingParams in their constructor and
 * setters, and build places those same fields under fixed keys. BankCheckReceipt is the receipt
 * check. Its setters chain by returning this, and each writes into GET, into POST, into the nested
 * product map or into the sending params.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * A request to the MRGS server: GET params (the action among them), POST params, and sending
 * params that stay on the device and come back with the answer.
 */
public class MRGSRequest {
    protected MRGSMap mGet = new MRGSMap();
    protected MRGSMap mPost = new MRGSMap();
    protected MRGSMap mSendingParams = new MRGSMap();

    /**
     * The map MRGSTransferManager sends: "GET", "POST" and "SENDING_PARAMS".
     */
    public MRGSMap build() {
        // These are the keys MRGSTransferManager.addToSendingBuffer reads. SENDING_PARAMS never
        // goes into the query or the body there; it is only handed to the answer handling.
        return new MRGSMap()
                .addObject("GET", mGet)
                .addObject("POST", mPost)
                .addObject("SENDING_PARAMS", mSendingParams);
    }

    /**
     * A purchase receipt for the server to check. The product's own fields go into POST "product".
     */
    public static class BankCheckReceipt extends MRGSRequest {
        /**
         * Created empty and put into POST by the constructor. The setters below fill this same
         * object afterwards, so their values are read through POST "product" without a second put.
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean sandbox) {
            // The action decides how MRGSTransferManager treats the answer: only BankCheckReceipt
            // answers reach the validation listener.
            mGet.put("action", "BankCheckReceipt");
            mPost.put("platform", "Android");
            mPost.put("sandbox", sandbox);
            mPost.put("product", product);
            // MRGSTransferManager does not read SEND_NOW or SECURE. They travel inside the sending
            // params that are passed to the listener.
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
        }

        /**
         * Both setPrice overloads write the "price" key, so the later call wins. The string form
         * leaves any currency already set in place, and the two addOfferPrice overloads behave the
         * same way.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            product.put("price", price);
            product.put("currency", currency);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            product.put("price", price);
            return this;
        }

        public BankCheckReceipt addOfferPrice(double price, String currency) {
            product.put("offerPrice", price);
            product.put("offerCurrency", currency);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            product.put("offerPrice", price);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("description", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("title", title);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            product.put("quantity", quantity);
            return this;
        }

        /**
         * The SKU goes to two places. GET "sq" is what MRGSTransferManager reads back as the SKU
         * it reports to the listener, and POST gets it as transactionIdentifier.
         */
        public BankCheckReceipt setProductSku(String sku) {
            mGet.put("sq", sku);
            mPost.put("transactionIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            mPost.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            mPost.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            mPost.put("promo", promo);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        /**
         * The store's product details stay on the device: the answer handler reads the SKU back
         * from "GOOGLE_ITEM" when the server names none.
         */
        public BankCheckReceipt setGooglePurchaseInfo(String skuDetailsJson, String purchaseJson, String signature) {
            mSendingParams.put("GOOGLE_ITEM", skuDetailsJson);
            mSendingParams.put("GOOGLE_PURCHASE", purchaseJson);
            mSendingParams.put("GOOGLE_SIGNATURE", signature);
            return this;
        }

        /**
         * Huawei's price in micros arrives as an int and OneStore's as a string. storeItem takes
         * Object, so both land under the same "priceMicros" key.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String sku, String orderId, String type, int priceMicros, String currency) {
            mSendingParams.put("HUAWEI_ITEM", storeItem(sku, orderId, type, priceMicros, currency));
            return this;
        }

        public BankCheckReceipt setOneStorePurchaseInfo(String sku, String orderId, String type, String priceMicros, String currency) {
            mSendingParams.put("ONESTORE_ITEM", storeItem(sku, orderId, type, priceMicros, currency));
            return this;
        }

        /**
         * Each call builds a new map, so the Huawei and OneStore items are separate objects.
         */
        private static MRGSMap storeItem(String sku, String orderId, String type, Object priceMicros, String currency) {
            return new MRGSMap()
                    .addObject("sku", sku)
                    .addObject("orderId", orderId)
                    .addObject("type", type)
                    .addObject("priceMicros", priceMicros)
                    .addObject("currency", currency);
        }
    }
}

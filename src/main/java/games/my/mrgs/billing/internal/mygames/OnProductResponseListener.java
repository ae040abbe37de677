/*
 * Receives a product query outcome; title and products are null on failure.
 */
package games.my.mrgs.billing.internal.mygames;

import java.util.List;

public interface OnProductResponseListener {
    void onProductsResponse(OperationResult result, String title, List<Product> products);
}

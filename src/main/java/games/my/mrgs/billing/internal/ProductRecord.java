package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

/**
 * A Huawei product with the store's ProductInfo it was made from. type is set by the caller from
 * the request.
 */
public class ProductRecord extends BillingProduct {
    private ProductInfo info;

    public static ProductRecord fromProductInfo(ProductInfo info) {
        ProductRecord record = new ProductRecord();
        record.info = info;
        record.sku = info.getProductId();
        record.title = info.getProductName();
        record.description = info.getProductDesc();
        record.price = info.getPrice();
        record.priceMicros = String.valueOf(info.getMicrosPrice());
        record.currency = info.getCurrency();
        return record;
    }

    public ProductInfo productInfo() {
        return info;
    }
}

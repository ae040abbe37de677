package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.IapClient;

/**
 * The Huawei price type of a product type: "cons", "noncons" or "subs" (any other is "cons").
 */
public final class PriceTypeMapper {
    private PriceTypeMapper() {
    }

    public static int toPriceType(String type) {
        if ("subs".equals(type)) {
            return IapClient.PriceType.IN_APP_SUBSCRIPTION;
        }
        return "noncons".equals(type) ? IapClient.PriceType.IN_APP_NONCONSUMABLE : IapClient.PriceType.IN_APP_CONSUMABLE;
    }
}

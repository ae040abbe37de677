// Stand-in for the IronSource SDK, not the real one: the fields StandIn was given.
package com.ironsource.mediationsdk.impressionData;

import java.util.Map;

public class ImpressionData {
    private final Map<String, ?> data;

    public ImpressionData(Map<String, ?> data) {
        this.data = data;
    }

    public String getAuctionId() {
        return (String) data.get("auctionId");
    }

    public String getAdUnit() {
        return (String) data.get("adUnit");
    }

    public String getAdNetwork() {
        return (String) data.get("adNetwork");
    }

    public String getPlacement() {
        return (String) data.get("placement");
    }

    public String getCountry() {
        return (String) data.get("country");
    }

    public String getPrecision() {
        return (String) data.get("precision");
    }

    public Double getRevenue() {
        Object revenue = data.get("revenue");
        return revenue == null ? null : ((Number) revenue).doubleValue();
    }
}

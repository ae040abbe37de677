// Stand-in for the IronSource SDK, not the real one: the fields StandIn was given.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdInfo {
    private final Map<String, ?> data;

    public AdInfo(Map<String, ?> data) {
        this.data = data;
    }

    private String text(String key) {
        return (String) data.get(key);
    }

    private Double number(String key) {
        Object value = data.get(key);
        return value == null ? null : ((Number) value).doubleValue();
    }

    public String getAuctionId() {
        return text("auctionId");
    }

    public String getAdUnit() {
        return text("adUnit");
    }

    public String getAdNetwork() {
        return text("adNetwork");
    }

    public String getInstanceName() {
        return text("instanceName");
    }

    public String getInstanceId() {
        return text("instanceId");
    }

    public String getCountry() {
        return text("country");
    }

    public String getSegmentName() {
        return text("segmentName");
    }

    public String getAb() {
        return text("ab");
    }

    public String getPrecision() {
        return text("precision");
    }

    public String getEncryptedCPM() {
        return text("encryptedCPM");
    }

    public Double getRevenue() {
        return number("revenue");
    }

    public Double getLifetimeRevenue() {
        return number("lifetimeRevenue");
    }
}

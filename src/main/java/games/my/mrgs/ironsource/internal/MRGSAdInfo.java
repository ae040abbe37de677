/*
 * Snapshots IronSource's AdInfo into a JSONObject so it survives storage: of copies twelve fields,
 * Storage writes the JSON's text and later rebuilds an instance from it through the package
 * constructor. Every getter reads back from that JSON, so a fresh snapshot and a stored one behave
 * alike. Revenue reads 0 when absent.
 */
package games.my.mrgs.ironsource.internal;

import androidx.annotation.Nullable;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad as IronSource described it (its AdInfo), kept as JSON so that it can be stored. The texts
 * the error log needs read "" when missing, the others null.
 */
public final class MRGSAdInfo {
    /**
     * Package-visible so Storage can write its text.
     */
    final JSONObject json;

    MRGSAdInfo(JSONObject json) {
        this.json = json;
    }

    @Nullable
    static MRGSAdInfo of(@Nullable AdInfo info) {
        if (info == null) {
            return null;
        }
        // A null field from AdInfo ends up absent or as JSON null, and isNull is true for either,
        // so both read as missing.
        Map<String, Object> map = new HashMap<>();
        map.put("auctionId", info.getAuctionId());
        map.put("adUnit", info.getAdUnit());
        map.put("adNetwork", info.getAdNetwork());
        map.put("instanceName", info.getInstanceName());
        map.put("instanceId", info.getInstanceId());
        map.put("revenue", info.getRevenue());
        map.put("country", info.getCountry());
        map.put("encryptedCPM", info.getEncryptedCPM());
        map.put("segmentName", info.getSegmentName());
        map.put("lifetimeRevenue", info.getLifetimeRevenue());
        map.put("ab", info.getAb());
        map.put("precision", info.getPrecision());
        return new MRGSAdInfo(new JSONObject(map));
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

    public double getRevenue() {
        // 0 when revenue is missing or not a number.
        return json.optDouble("revenue", 0);
    }

    @Nullable
    public String getCountry() {
        return opt("country");
    }

    @Nullable
    public String getEncryptedCPM() {
        return opt("encryptedCPM");
    }

    @Nullable
    public String getSegmentName() {
        return opt("segmentName");
    }

    @Nullable
    public Double getLifetimeRevenue() {
        // isNull keeps a missing lifetime revenue as null rather than optDouble's NaN.
        return json.isNull("lifetimeRevenue") ? null : json.optDouble("lifetimeRevenue");
    }

    @Nullable
    public String getAb() {
        return opt("ab");
    }

    @Nullable
    public String getPrecision() {
        return opt("precision");
    }

    private String text(String key) {
        String value = opt(key);
        // E.g. a missing adUnit gives "".
        return value == null ? "" : value;
    }

    private String opt(String key) {
        // isNull covers both an absent key and JSON null, so neither is read as text; other stored
        // values, numbers included, come back as their text.
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public String toString() {
        // E.g. MRGSAdInfo{"adUnit":"rewarded_video"}.
        return "MRGSAdInfo" + json;
    }
}

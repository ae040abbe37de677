package games.my.mrgs.internal.config;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The "ironSource" part of the server's remote config: {"segmentsEnabled": bool, "errorLogging":
 * bool, "segments": [{"name": text, "min": revenue, "max": revenue}]}. What is missing is off.
 */
public final class IronSourceConfig {
    private final boolean segmentEnabled;
    private final boolean errorLoggingEnabled;
    private final List<Segment> segments = new ArrayList<>();

    public IronSourceConfig(@Nullable JSONObject remoteConfig) {
        JSONObject json = remoteConfig == null ? null : remoteConfig.optJSONObject("ironSource");
        if (json == null) {
            json = new JSONObject();
        }
        segmentEnabled = json.optBoolean("segmentsEnabled");
        errorLoggingEnabled = json.optBoolean("errorLogging");
        JSONArray list = json.optJSONArray("segments");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject segment = list.optJSONObject(i);
            if (segment != null) {
                segments.add(new Segment(segment.optString("name"), segment.optDouble("min", 0), segment.optDouble("max", Double.MAX_VALUE)));
            }
        }
    }

    public boolean isSegmentEnabled() {
        return segmentEnabled;
    }

    public boolean isErrorLoggingEnabled() {
        return errorLoggingEnabled;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    /**
     * A named range of ad revenue (USD): from min, included, up to max, left out.
     */
    public static class Segment {
        public final String name;
        public final double min;
        public final double max;

        public Segment(String name, double min, double max) {
            this.name = name;
            this.min = min;
            this.max = max;
        }
    }
}

// Stand-in for the IronSource SDK, not the real one.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSourceSegment {
    String name;
    final Map<String, String> custom = new HashMap<>();

    public void setSegmentName(String name) {
        this.name = name;
    }

    public void setCustom(String key, String value) {
        custom.put(key, value);
    }
}

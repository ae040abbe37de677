package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

public class MRGSMap extends HashMap<Object, Object> {
    public MRGSMap() {
    }

    public MRGSMap(Map<?, ?> map) {
        super(map);
    }

    /**
     * Puts the value and returns this map, so calls can be chained.
     */
    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    public Object get(Object key, Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Follows the keys through nested maps; null when a step is missing or not a map.
     */
    public Object getFromPath(String... path) {
        Object current = this;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}

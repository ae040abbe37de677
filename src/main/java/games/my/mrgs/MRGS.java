/*
 * Static helpers shared by the SDK: a hex MD5 digest, Unix time in seconds, a URL query builder
 * that flattens nested maps into bracketed keys, and long values in private preferences. The
 * preference helpers use MRGService.getAppContext, so they throw IllegalStateException until
 * MRGService.start has run.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class MRGS {
    private static final String USER_DEFAULTS = "mrgs.user.defaults";

    private MRGS() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) {
        try {
            // Hashes the UTF-8 bytes, so non-ASCII text gives the same digest on every device,
            // whatever its default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formats a negative byte as unsigned, so -1 gives "ff". Each of the 16 digest
                // bytes gives two digits, 32 characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Seconds since the epoch.
     */
    public static long timeUnix() {
        // Integer division truncates, so 12_999 ms gives 12.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * URL-encodes the map as a query string, k=v joined by &. A nested map is written under the
     * prefix as prefix[k]=v; pass null for a top-level map. Null values are left out.
     */
    public static String formatForHTTP(MRGSMap params, String prefix) {
        StringBuilder query = new StringBuilder();
        // Parts follow the map's iteration order, which for a HashMap is not fixed.
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // The prefix is passed raw and only encoded at the leaf, so brackets are encoded once.
            // For example, {b:{c:2}} gives key b[c] and part b%5Bc%5D=2.
            String key = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
            String part = entry.getValue() instanceof MRGSMap
                    ? formatForHTTP((MRGSMap) entry.getValue(), key)
                    : encode(key) + "=" + encode(String.valueOf(entry.getValue()));
            // An empty nested map yields "". Skipping it keeps a stray & out of the result.
            if (part.isEmpty()) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(part);
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getUserDefaults(String key, long defaultValue) {
        // Returns defaultValue when the key has never been set.
        return userDefaults().getLong(key, defaultValue);
    }

    public static void setUserDefaults(String key, long value) {
        // apply writes to disk in the background; getUserDefaults sees the new value at once from
        // memory.
        userDefaults().edit().putLong(key, value).apply();
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getAppContext().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }
}

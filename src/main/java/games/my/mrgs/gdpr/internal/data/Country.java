/*
 * Value type that pairs a country code with a region code. equals and hashCode both use the two
 * fields through null-safe Objects calls, so instances work as map keys and set members.
 */
package games.my.mrgs.gdpr.internal.data;

import java.util.Objects;

/**
 * A country code with a region code, e.g. "US", "CA".
 */
public final class Country {
    private final String country;
    private final String region;

    public Country(String country, String region) {
        this.country = country;
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false. Two countries whose fields are
        // both null compare equal.
        return o instanceof Country && Objects.equals(country, ((Country) o).country)
                && Objects.equals(region, ((Country) o).region);
    }

    @Override
    public int hashCode() {
        return Objects.hash(country, region);
    }
}

package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;

public final class MRGSCollections {
    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }

    private MRGSCollections() {
    }

    /**
     * Returns the first item the matcher accepts for the key, or an empty Optional.
     */
    public static <T, K> Optional<T> find(Collection<T> items, K key, Matcher<T, K> matcher) {
        if (items != null) {
            for (T item : items) {
                if (matcher.matches(item, key)) {
                    return Optional.of(item);
                }
            }
        }
        return Optional.empty();
    }
}

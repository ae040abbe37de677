package games.my.mrgs.internal.integration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one diagnostic record per class, made on first use with its no-arg constructor, where
 * each module notes which of its steps ran.
 */
public final class MRGSIntegrationCheck {
    private static final Map<Class<?>, Object> infos = new ConcurrentHashMap<>();

    private MRGSIntegrationCheck() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getDiagnosticInfo(Class<T> type) {
        return (T) infos.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No diagnostic record for " + key, e);
            }
        });
    }
}

/*
 * Remembers, per sku, the last payload and the user current when putPayload ran; a later put for
 * the same sku replaces both. Lookups give empty for an unknown sku and, through ofNullable, also
 * for a stored null payload or user.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * The developer payload of the last purchase per sku, with the user who was current when it was
 * started.
 */
public class PayloadStorage {
    private final Map<String, MRGSPair<String, String>> payloads = new HashMap<>();

    public synchronized void putPayload(String sku, String payload) {
        // The user id is read at put time, so a later change of user does not alter this entry.
        payloads.put(sku, new MRGSPair<>(payload, MRGSUsers.getInstance().getCurrentUserId()));
    }

    public synchronized Optional<String> getPayload(String sku) {
        MRGSPair<String, String> entry = payloads.get(sku);
        return entry != null ? Optional.ofNullable(entry.first) : Optional.empty();
    }

    public synchronized Optional<String> retrieveUserFromPayload(String sku) {
        MRGSPair<String, String> entry = payloads.get(sku);
        return entry != null ? Optional.ofNullable(entry.second) : Optional.empty();
    }
}

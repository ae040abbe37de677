package games.my.mrgs;

import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user. Purchases need one: the game sets it after its own sign-in.
 */
public final class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    private volatile String currentUserId;

    private MRGSUsers() {
    }

    public static MRGSUsers getInstance() {
        return instance;
    }

    /**
     * Sets the current user; null or empty means nobody is signed in.
     */
    public void setCurrentUserId(String userId) {
        currentUserId = userId == null || userId.isEmpty() ? null : userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}

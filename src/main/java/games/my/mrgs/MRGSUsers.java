package games.my.mrgs;

import games.my.mrgs.analytics.MRGSAppsFlyer;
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
     * Sets the current user; null or empty means nobody is signed in. A user is handed on to
     * AppsFlyer as its customer user id.
     */
    public void setCurrentUserId(String userId) {
        currentUserId = userId == null || userId.isEmpty() ? null : userId;
        if (currentUserId != null) {
            MRGSAppsFlyer.getInstance().setCustomerUserId(currentUserId);
        }
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}

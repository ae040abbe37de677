package games.my.mrgs.billing;

/**
 * A backend told when the app comes to the front (onStart) and goes to the background (onStop).
 */
public interface OnLifecycleListener {
    void onStart();

    void onStop();
}

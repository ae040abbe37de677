package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

public abstract class MRGService {
    private static volatile MRGServiceImpl instance;

    /**
     * Starts the SDK with the game's settings. The app id and secret are required. A second call
     * replaces the running instance.
     */
    public static synchronized void start(Context context, MRGSSettings settings) {
        if (settings == null || MRGSStringUtils.isEmpty(settings.appId) || MRGSStringUtils.isEmpty(settings.appSecret)) {
            throw new IllegalArgumentException("MRGService.start: appId and appSecret must be set");
        }
        if (instance != null) {
            instance.stop();
        }
        instance = new MRGServiceImpl(context.getApplicationContext(), settings);
        instance.start();
    }

    /**
     * The running instance; IllegalStateException before start.
     */
    public static MRGService getInstance() {
        MRGServiceImpl current = instance;
        if (current == null) {
            throw new IllegalStateException("MRGService is not started: call MRGService.start first");
        }
        return current;
    }

    public static Context getAppContext() {
        return getInstance().getContext();
    }

    public abstract Context getContext();

    /**
     * The activity in front, or null when none is.
     */
    public abstract Activity getCurrentActivity();

    /**
     * True while one of the app's activities is started.
     */
    public abstract boolean isAppActive();

    public abstract MRGSSettings getSettings();
}

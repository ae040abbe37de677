/*
 * Abstract view of the app's id, secret, version and build. getInstance casts the running service
 * to MRGServiceImpl and asks it, so before start it throws IllegalStateException.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;

public abstract class MRGSApplication {
    public static MRGSApplication getInstance() {
        return ((MRGServiceImpl) MRGService.getInstance()).getApplication();
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();
}

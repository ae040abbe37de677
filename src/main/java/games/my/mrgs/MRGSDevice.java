/*
 * Singleton for device facts. getOpenUDID hands back a random UUID created on the first call and
 * kept in the "mrgs.device" preferences, so later calls return the same id. Country and language
 * are read from the default Locale.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public final class MRGSDevice {
    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    /**
     * The default result forwards to onGetOpenId, so a listener of this type can be passed to
     * getOpenUDID.
     */
    public interface MRGSDeviceOpenIdListener extends CallbackOpenUDID {
        void onGetOpenId(String openId);

        @Override
        default void result(String openUDID) {
            onGetOpenId(openUDID);
        }
    }

    private static final MRGSDevice instance = new MRGSDevice();
    private static final String PREFS = "mrgs.device";
    private static final String KEY_OPEN_UDID = "openudid";

    private MRGSDevice() {
    }

    public static MRGSDevice getInstance() {
        return instance;
    }

    /**
     * Hands the device id to the callback: made once at random and kept in the app's preferences.
     */
    public void getOpenUDID(CallbackOpenUDID callback) {
        String id;
        // Locks the read and the first write together, so two first calls at the same time cannot
        // store two different ids.
        synchronized (this) {
            SharedPreferences prefs = MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            id = prefs.getString(KEY_OPEN_UDID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_OPEN_UDID, id).apply();
            }
        }
        // Called outside the lock, synchronously on the caller's thread.
        callback.result(id);
    }

    public String getCountry() {
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}

package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

/**
 * Tells the SDKs the app holds (AppsFlyer, IronSource) to stop or resume sharing the user's data.
 * They are reached by class name; one that is not in the app is skipped.
 */
public final class PrivacyMediator {
    private static final String APPSFLYER = "com.appsflyer.AppsFlyerLib";
    private static final String IRONSOURCE = "com.ironsource.mediationsdk.IronSource";

    public PrivacyMediator(Context context) {
    }

    public void preventShareData() {
        share(false);
    }

    public void allowShareData() {
        share(true);
    }

    private void share(boolean allow) {
        try {
            if (MRGSReflection.isClassExists(APPSFLYER)) {
                Object appsFlyer = MRGSReflection.invokeStaticMethodWithResult(APPSFLYER, "getInstance", new Class[0]);
                MRGSReflection.invokeDynamicMethod(appsFlyer, "anonymizeUser", new Class[]{boolean.class}, !allow);
            }
            if (MRGSReflection.isClassExists(IRONSOURCE)) {
                MRGSReflection.invokeStaticMethodWithResult(IRONSOURCE, "setMetaData",
                        new Class[]{String.class, String.class}, "do_not_sell", String.valueOf(!allow));
            }
        } catch (Exception e) {
            MRGSLog.error("PrivacyMediator: can not pass the CCPA choice", e);
        }
    }
}

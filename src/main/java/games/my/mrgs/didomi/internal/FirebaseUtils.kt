/*
 * Drives Firebase Analytics only through MRGSReflection, so the SDK is reached just when its
 * classes are present at runtime. The availability check runs lazily once. Each setter looks up
 * the FirebaseAnalytics instance on every call and invokes methods by name. Each reflective step
 * catches Throwable and logs under the MRGSDidomi tag, returning null or doing nothing rather than
 * throwing.
 */
package games.my.mrgs.didomi.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.internal.MRGSReflection

private const val CLASS_FIREBASE_ANALYTICS =
    "com.google.firebase.analytics.FirebaseAnalytics"
private const val ENUM_CONSENT_TYPE =
    "com.google.firebase.analytics.FirebaseAnalytics\$ConsentType"
private const val ENUM_CONSENT_STATUS =
    "com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus"

/**
 * The class lookup runs on first access only, and its answer is then reused for the rest of the
 * process.
 */
private val firebaseAnalyticsLibAvailable by lazy {
    MRGSReflection.isClassExists(CLASS_FIREBASE_ANALYTICS)
}

internal fun isFirebaseAnalyticsLibAvailable(): Boolean = firebaseAnalyticsLibAvailable

/**
 * Returns null when the static getInstance(Context) call throws, and callers hand that null
 * straight to invokeDynamicMethod.
 */
private fun getInstance(context: Context): Any? {
    return try {
        MRGSReflection.invokeStaticMethodWithResult(
            className = CLASS_FIREBASE_ANALYTICS,
            method = "getInstance",
            parameterTypes = arrayOf(Context::class.java),
            context
        )
    } catch (ex: Throwable) {
        Log.e("MRGSDidomi", "Couldn't call FirebaseAnalytics#getInstance(Context)", ex)
        null
    }
}

internal fun setFirebaseAnalyticsCollectionEnabled(
    context: Context,
    enable: Boolean
) {
    try {
        Log.d("MRGSDidomi", "FirebaseAnalytics#setAnalyticsCollectionEnabled: $enable")
        // The primitive boolean type is passed so that the lookup matches
        // setAnalyticsCollectionEnabled(boolean) rather than a boxed Boolean parameter.
        MRGSReflection.invokeDynamicMethod(
            `object` = getInstance(context),
            "setAnalyticsCollectionEnabled",
            parameterTypes = arrayOf(Boolean::class.javaPrimitiveType!!),
            enable
        )
    } catch (ex: Throwable) {
        Log.e("MRGSDidomi", "FirebaseAnalytics#setAnalyticsCollectionEnabled failed, cause: ", ex)
    }
}

internal fun setFirebaseAnalyticsConsent(
    context: Context,
    isAnalyticsGranted: Boolean,
    isAdAnalyticsGranted: Boolean,
) {
    // Maps ConsentType constants to ConsentStatus constants. For example, analytics granted with
    // ads denied gives ANALYTICS_STORAGE=GRANTED and AD_STORAGE, AD_USER_DATA and
    // AD_PERSONALIZATION all DENIED. Any type the installed SDK lacks resolves to null and is left
    // out.
    val params = mutableMapOf<Any, Any>()
    getConsentStatus(isAnalyticsGranted)?.let { value ->
        getConsentType("ANALYTICS_STORAGE")?.let {
            params[it] = value
        }
    }
    // The single ad flag sets three consent types at once.
    getConsentStatus(isAdAnalyticsGranted)?.let { value ->
        getConsentType("AD_STORAGE")?.let {
            params[it] = value
        }
        getConsentType("AD_USER_DATA")?.let {
            params[it] = value
        }
        getConsentType("AD_PERSONALIZATION")?.let {
            params[it] = value
        }
    }
    // Skips the call when no enum value could be resolved, for example when the consent enums
    // cannot be found.
    if (params.isEmpty()) {
        Log.d("MRGSDidomi", "FirebaseAnalytics#setConsent skipped, cause: params is empty.")
        return
    }

    try {
        Log.d("MRGSDidomi", "FirebaseAnalytics#setConsent: $params")
        // The parameter type is the Map interface, matching the declared setConsent(Map) signature
        // rather than the mutable map's concrete class.
        MRGSReflection.invokeDynamicMethod(
            `object` = getInstance(context),
            method = "setConsent",
            parameterTypes = arrayOf(Map::class.java),
            params
        )
    } catch (ex: Throwable) {
        Log.e("MRGSDidomi", "FirebaseAnalytics#setConsent failed, cause: ", ex)
    }
}

/**
 * Resolves the GRANTED or DENIED constant by name and returns null when that lookup fails.
 */
private fun getConsentStatus(isGranted: Boolean) = try {
    MRGSReflection.getEnumValue(
        ENUM_CONSENT_STATUS,
        value = if (isGranted) {
            "GRANTED"
        } else {
            "DENIED"
        }
    )
} catch (ex: Throwable) {
    Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentStatus", ex)
    null
}

private fun getConsentType(type: String) = try {
    MRGSReflection.getEnumValue(ENUM_CONSENT_TYPE, value = type)
} catch (ex: Throwable) {
    Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentType", ex)
    null
}

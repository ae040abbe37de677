/*
 * Builds a signed purchase link from a Bundle of arguments and looks up a mygames auth token
 * through reflection. makeMarketLink keeps the query parameters already present in market_url and
 * adds app, user and platform fields, optional fields that are non-empty, and a "t" value. It
 * serialises them with MRGS.formatForHTTP and appends a hash that getHash computes over that exact
 * query string. retrieveMyGamesAuthToken returns null whenever the credentials provider class is
 * absent, yields nothing, or fails in any way.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.Map;

public final class BillingUtils {
    private static final String SOCIALS_PROVIDER = "games.my.mrgs.authentication.internal.CredentialsProvider";
    private static final String NETWORK_MY_GAMES = "mygames";
    private static final String J_TOKEN = "token";
    private static final String J_NETWORK = "network";

    /**
     * MD5 of the query string, a code decoded from MRGSDefine and the app secret, joined by '&'.
     * The hash covers exactly the string placed in the URL, so any parameter changed after this
     * call would no longer match it.
     */
    private static String getHash(String requestParams) {
        String secret = MRGSApplication.getInstance().getAppSecret();
        String totalCode = MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT);
        String str = String.format("%s&%s&%s", requestParams, totalCode, secret);
        return MRGS.md5(str);
    }

    /**
     * appId and userId are put even when the Bundle lacks them; every other optional field is
     * added only when non-empty. market_url must be present, because url.split below would throw
     * on null.
     */
    static String makeMarketLink(Bundle args) {
        String url = args.getString("market_url");
        String appId = args.getString("app_id");
        String userId = args.getString("user_id");
        String developerPayload = args.getString("developer_payload");
        String myGamesAuthToken = args.getString("mygames_auth_token");
        String deviceId = args.getString("device_id");
        String country = args.getString("country");
        String language = args.getString("language");
        String appVersionName = args.getString("app_version_name");
        String appVersionCode = args.getString("app_version_code");
        String appsFlyerId = args.getString("app_appsflyer_id");
        
        //parse source url
        Uri uri = Uri.parse(url);
        MRGSMap params = new MRGSMap();
        // The original query is carried over through params, because only the part before the
        // first '?' is kept when the link is rebuilt.
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            params.put(name, value);
        }
        //add mygames, mrgs and security params
        params.put("appId", appId);
        params.put("userId", userId);
        params.put("platform", "Android");
        if (MRGSStringUtils.isNotEmpty(developerPayload)) params.put("developerPayload", developerPayload);
        if (MRGSStringUtils.isNotEmpty(myGamesAuthToken)) params.put("mygamesAccessToken", myGamesAuthToken);
        if (MRGSStringUtils.isNotEmpty(deviceId)) params.put("deviceId", deviceId);
        if (MRGSStringUtils.isNotEmpty(country)) params.put("country", country);
        if (MRGSStringUtils.isNotEmpty(language)) params.put("language", language);
        if (MRGSStringUtils.isNotEmpty(appVersionName)) params.put("appVersion", appVersionName);
        if (MRGSStringUtils.isNotEmpty(appVersionCode)) params.put("appBuild", appVersionCode);
        if (MRGSStringUtils.isNotEmpty(appsFlyerId)) params.put("appsflyerId", appsFlyerId);
        // The "t" value is added before serialisation, so it is part of the hashed string.
        params.put("t", MRGS.timeUnix());
        //create query string
        String requestParams = MRGS.formatForHTTP(params, null);
        String hash = getHash(requestParams);
        //build result url
        String[] urlParts = url.split("\\?");
        return urlParts[0] + "?" + requestParams + "&hash=" + hash;
    }

    /**
     * Any Throwable, including a failed reflective call or a wrong cast, ends in null rather than
     * propagating to the caller.
     */
    public static String retrieveMyGamesAuthToken() {
        try {
            if (!MRGSReflection.isClassExists(SOCIALS_PROVIDER)) {
                return null;
            }
            //retrieve social nets
            Provider credentials = (Provider) MRGSReflection.createDeclaredInstance(SOCIALS_PROVIDER)
                    .getOriginalInstance();
            if (credentials == null) {
                return null;
            }
            // Unchecked cast: the entry types are only checked when the loop reads them, and a
            // mismatch lands in the catch below.
            List<Map<String, String>> nets = (List<Map<String, String>>) credentials.get();
            //retrieve 'mygames' one
            for (Map<String, String> netInfo : nets) {
                String network = netInfo.get(J_NETWORK);
                if (NETWORK_MY_GAMES.equals(network)) {
                    return netInfo.get(J_TOKEN);
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }
}

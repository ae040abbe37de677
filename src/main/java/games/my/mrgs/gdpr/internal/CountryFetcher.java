/*
 * Looks up the user's country and region with a GET to the MRGS server's "country" action and
 * reports a Country, or null, to a callback. The answer goes through TransferManager.requestAsync,
 * and every failure path ends in a null result instead of an exception.
 */
package games.my.mrgs.gdpr.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Asks the MRGS server (action "country") for the user's country and region.
 */
public final class CountryFetcher {
    public interface Callback {
        void onResult(@Nullable Country country);
    }

    private CountryFetcher() {
    }

    /**
     * Answers once, on the HTTP client's thread; null when the lookup fails.
     */
    public static void fetchCountry(final Callback callback) {
        HttpRequest request;
        try {
            // Any RuntimeException while building the request, including a failed cast of the
            // service to MRGServiceImpl, is answered with null straight away on the caller's
            // thread, not the HTTP client's thread.
            request = new HttpRequest.Builder()
                    .url(((MRGServiceImpl) MRGService.getInstance()).getHost().getBaseUrl() + "/?action=country")
                    .build();
        } catch (RuntimeException e) {
            callback.onResult(null);
            return;
        }
        TransferManager.requestAsync(request, new games.my.mrgs.internal.api.Callback() {
            @Override
            public void onResponse(Call call, HttpResponse response) {
                Country country = null;
                // A response that is not successful is not parsed and leaves the country null.
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(response.string());
                        // Both keys are required: getString throws when either one is missing, so
                        // an answer with a country but no region still gives null.
                        country = new Country(json.getString("country"), json.getString("region"));
                    } catch (JSONException ignored) {
                        // No country in the answer.
                    }
                }
                // Each path through onResponse reaches this single call, so the callback is
                // answered exactly once.
                callback.onResult(country);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null);
            }
        });
    }
}

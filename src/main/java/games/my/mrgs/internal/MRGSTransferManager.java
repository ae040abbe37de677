/*
 * Turns MRGSRequest maps into HTTP POSTs to the MRGS server and routes each answer.
 * addToSendingBuffer builds the URL from the host's base URL plus the GET params and appId as a
 * query. It sends the POST params as a JSON body through TransferManager and passes success, HTTP
 * failure and setup errors alike into answer. answer first gives a 2xx JSON body to any
 * ANSWER_CALLBACK in the sending params. Then, for BankCheckReceipt actions only, it reports to
 * the validation listener that MRGServiceImpl installs at start.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.OnPurchaseValidationListener;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends requests to the MRGS server: the GET params in the query, the POST params as a JSON body.
 * Receipt checks are answered to the running billing's validation listener.
 */
public final class MRGSTransferManager {
    private static final String ACTION_BANK_CHECK_RECEIPT = "BankCheckReceipt";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * volatile because answer can run on another thread than the one that set the listener. answer
     * reads the field once into a local, so a change during the call can't turn it null between
     * the check and the use.
     */
    private static volatile OnPurchaseValidationListener validationListener;

    private MRGSTransferManager() {
    }

    public static void setValidationListener(OnPurchaseValidationListener listener) {
        validationListener = listener;
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(final MRGSMap params) {
        // A missing or non-map GET or POST is treated as empty, and action and sku are then null.
        final MRGSMap get = mapOrEmpty(params.get("GET"));
        final MRGSMap post = mapOrEmpty(params.get("POST"));
        final String action = (String) get.get("action");
        final String sku = (String) get.get("sq");
        final HttpRequest request;
        try {
            // appId joins the query of every request, whatever GET params the request carries.
            MRGSMap query = new MRGSMap(get).addObject("appId", MRGSApplication.getInstance().getAppId());
            String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().getBaseUrl() + "/?" + MRGS.formatForHTTP(query, null);
            request = new HttpRequest.Builder()
                    .url(url)
                    .post(HttpRequest.Body.create(JSON, MRGSJson.stringWithMap(post)))
                    .build();
        } catch (RuntimeException e) {
            answer(action, sku, params, -1, e.getMessage(), null);
            return;
        }
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onResponse(Call call, HttpResponse response) {
                // Every HTTP code reaches answer together with the body; the split into success
                // and failure happens there.
                answer(action, sku, params, response.code(), null, response.string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                answer(action, sku, params, -1, e.getMessage(), null);
            }
        });
    }

    /**
     * A 2xx answer whose JSON "status" is "ok" is a success; another status is the server's
     * refusal, with its "code" and "message"; anything else a transport failure.
     */
    private static void answer(String action, String sku, MRGSMap params, int httpCode, String error, String body) {
        MRGSLog.d("MRGSTransferManager " + action + " answer " + httpCode + ": " + (body != null ? body : error));
        answerCallback(params, httpCode, body);
        OnPurchaseValidationListener listener = validationListener;
        // Non-receipt actions, such as the remoteConfig request, stop here once the answer
        // callback has had its turn.
        if (!ACTION_BANK_CHECK_RECEIPT.equals(action) || listener == null) {
            return;
        }
        // A transport failure or a non-2xx code is reported with the HTTP code, which is -1 when
        // there was no answer. For example, a 503 reports code 503 with the text "HTTP 503", since
        // onResponse passes no error text.
        if (body == null || httpCode < 200 || httpCode > 299) {
            listener.requestFail(httpCode, error != null ? error : "HTTP " + httpCode, sku, params);
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            if ("ok".equals(json.optString("status"))) {
                listener.requestSuccess(body, sku, params);
            } else {
                // A refusal without a "code" field reports 3, and the server's message gets the
                // "[SrvAns] " prefix.
                listener.requestFail(json.optInt("code", 3), "[SrvAns] " + json.optString("message"), sku, params);
            }
        } catch (JSONException e) {
            // A 2xx body that is not JSON object text counts as a failure with the HTTP code, for
            // example 200, and the raw body goes into the message.
            listener.requestFail(httpCode, "Malformed answer: " + body, sku, params);
        }
    }

    /**
     * Asks the server for its remote config; a 2xx JSON answer goes to the callback, on the HTTP
     * client's thread.
     */
    public static void requestRemoteConfig(Consumer<JSONObject> callback) {
        addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "remoteConfig"))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("ANSWER_CALLBACK", callback)));
    }

    @SuppressWarnings("unchecked")
    private static void answerCallback(MRGSMap params, int httpCode, String body) {
        Object callback = mapOrEmpty(params.get("SENDING_PARAMS")).get("ANSWER_CALLBACK");
        // httpCode / 100 == 2 covers exactly 200 to 299, and -1 gives 0. On any other code the
        // callback is skipped, so remote config gets no call at all when a request fails.
        if (callback instanceof Consumer && body != null && httpCode / 100 == 2) {
            try {
                ((Consumer<JSONObject>) callback).accept(new JSONObject(body));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTransferManager malformed answer: " + body);
            }
        }
    }

    private static MRGSMap mapOrEmpty(Object value) {
        return value instanceof MRGSMap ? (MRGSMap) value : new MRGSMap();
    }
}

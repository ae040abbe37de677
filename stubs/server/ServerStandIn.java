/*
 * A stand-in for the MRGS server, not the real one: a JDK HTTP server on 127.0.0.1 at a free port,
 * started by the example and the tests. It records every request and answers from what was sent.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ServerStandIn {
    /**
     * One request as received: its path, decoded query params and body text.
     */
    public static final class Request {
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String path, Map<String, String> query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + query + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> refused = new CopyOnWriteArraySet<>();
    private volatile int nextStatus;
    private volatile int nextStatusCount;
    private volatile long delayMillis;
    private final Map<String, JSONObject> myGamesProducts = new ConcurrentHashMap<>();
    private volatile String shopAnswer = "cancel";
    private volatile String country;
    private volatile String region;
    private volatile String remoteConfig = "{}";

    private ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ServerStandIn start() {
        try {
            return new ServerStandIn();
        } catch (IOException e) {
            throw new IllegalStateException("The server stand-in could not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Receipt checks whose body holds this text are refused.
     */
    public void refuse(String text) {
        refused.add(text);
    }

    /**
     * Receipt checks are accepted again, whatever refuse was told.
     */
    public void acceptAll() {
        refused.clear();
    }

    /**
     * The next count requests are answered with this HTTP status and no work.
     */
    public void answerNext(int status, int count) {
        nextStatus = status;
        nextStatusCount = count;
    }

    /**
     * Every answer waits this long first.
     */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * A product of the MyGames shop; its shop page is this server's /shop.
     */
    public void addMyGamesProduct(String sku, String title, String price, String currency) {
        try {
            myGamesProducts.put(sku, new JSONObject().put("sku", sku).put("title", title).put("description", title)
                    .put("price", price).put("currency", currency).put("market_url", url() + "/shop?sku=" + sku));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the shop page answers: "cancel" (unpaid, the default), or "success" or "pending" (set by
     * tests alone).
     */
    public void setShopAnswer(String status) {
        shopAnswer = status;
    }

    /**
     * The country lookup (action "country") answers this country and region; until set, none.
     */
    public void setCountry(String country, String region) {
        this.country = country;
        this.region = region;
    }

    /**
     * The JSON text that answers "remoteConfig" requests ("{}" at first).
     */
    public void setRemoteConfig(String json) {
        remoteConfig = json;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * The requests whose "action" query param is the given one.
     */
    public List<Request> requests(String action) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (action.equals(request.query.get("action"))) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        requests.add(new Request(exchange.getRequestURI().getPath(), query, body));
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int status = 200;
        String answer;
        synchronized (this) {
            if (nextStatusCount > 0) {
                nextStatusCount--;
                status = nextStatus;
            }
        }
        if (status == 200 && "/shop".equals(exchange.getRequestURI().getPath())) {
            // The shop page sends the buyer back to the app with the outcome.
            exchange.getResponseHeaders().set("Location", "mrgs-mygames://purchase?status=" + shopAnswer
                    + "&orderId=" + UUID.randomUUID());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (status != 200) {
            answer = "{\"status\":\"error\",\"message\":\"HTTP " + status + "\"}";
        } else if ("MyGamesProducts".equals(query.get("action"))) {
            JSONArray products = new JSONArray();
            for (String sku : query.get("skus").split(",")) {
                if (myGamesProducts.containsKey(sku)) {
                    products.put(myGamesProducts.get(sku));
                }
            }
            answer = "{\"title\":\"MyGames Shop\",\"products\":" + products + "}";
        } else if ("BankCheckReceipt".equals(query.get("action"))) {
            answer = checkReceipt(body);
        } else if ("country".equals(query.get("action")) && country != null) {
            answer = "{\"status\":\"ok\",\"country\":\"" + country + "\",\"region\":\"" + region + "\"}";
        } else if ("remoteConfig".equals(query.get("action"))) {
            answer = remoteConfig;
        } else {
            answer = "{\"status\":\"ok\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String checkReceipt(String body) {
        for (String text : refused) {
            if (body.contains(text)) {
                return "{\"status\":\"error\",\"code\":3,\"message\":\"Receipt is not valid\"}";
            }
        }
        return "{\"status\":\"ok\"}";
    }

    static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}

/*
 * Tests the HTTP client and the sending buffer against a server started with app id "app-1". Retry
 * and timeout settings are applied to request builders through retry and timeout. Server errors
 * are retried until one succeeds, a client error is returned at once, and a request that passes
 * its timeout throws SocketTimeoutException without any retry. The last test queues an event
 * request and waits until the server receives it, with the app id in its query and the post fields
 * as a JSON body.
 */
package games.my.mrgs.internal;

import static games.my.mrgs.internal.api.HttpRequestBuilderExtKt.retry;
import static games.my.mrgs.internal.api.HttpRequestBuilderExtKt.timeout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;

import java.net.SocketTimeoutException;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private ServerStandIn server;

    @Before
    public void setUp() {
        server = TestSdk.start(new MRGSSettings("app-1", "secret-1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpRequest.Builder request() {
        // Every request goes to the ping action, so server.requests() counts only these calls.
        return new HttpRequest.Builder().url(server.url() + "/?action=ping");
    }

    private Call call(HttpRequest.Builder builder) {
        return TransferManager.getClient().newCall(builder.build());
    }

    @Test
    public void retriesServerErrorsThenSucceeds() throws Exception {
        // Two 503 answers, then a 200: three requests in all, and each retry waits 1 ms from the
        // delay hook.
        server.answerNext(503, 2);
        HttpResponse response = call(retry(request(), config -> {
            config.delayMillis((context, attempt) -> 1L);
            return Unit.INSTANCE;
        })).execute();
        assertEquals(200, response.code());
        assertEquals(3, server.requests().size());
    }

    @Test
    public void clientErrorIsNotRetried() throws Exception {
        server.answerNext(404, 5);
        // With the default retry config, a 404 is answered after one request although five error
        // answers were queued.
        HttpResponse response = call(retry(request(), config -> Unit.INSTANCE)).execute();
        assertEquals(404, response.code());
        assertEquals(1, server.requests().size());
    }

    @Test
    public void requestTimeoutFailsWithoutRetry() {
        // The server holds each answer for 1000 ms while the request timeout is set to 100, so the
        // call times out.
        server.setDelayMillis(1_000);
        boolean[] retried = new boolean[1];
        HttpRequest.Builder builder = timeout(retry(request(), config -> {
            // Only a retry asks for its delay.
            config.delayMillis((context, attempt) -> {
                retried[0] = true;
                return 1L;
            });
            return Unit.INSTANCE;
        }), config -> {
            config.setRequestTimeout(100);
            return Unit.INSTANCE;
        });
        try {
            call(builder).execute();
            throw new AssertionError("no timeout");
        } catch (Exception e) {
            assertTrue(e instanceof SocketTimeoutException);
        }
        // The delay hook never ran, so the timeout was not retried.
        assertFalse(retried[0]);
    }

    @Test
    public void sendingBufferReachesServer() throws Exception {
        MRGSRequest request = new MRGSRequest();
        request.mGet.put("action", "event");
        request.mPost.put("name", "level up");
        MRGSTransferManager.addToSendingBuffer(request);
        // The buffer sends in the background, so the test waits until the server holds exactly one
        // event.
        TestSdk.await(() -> server.requests("event").size() == 1);
        ServerStandIn.Request received = server.requests("event").get(0);
        // appId was never put in the request, so the buffer adds it to the query.
        assertEquals("app-1", received.query.get("appId"));
        assertEquals("level up", new JSONObject(received.body).getString("name"));
    }
}

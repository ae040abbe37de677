/*
 * Test helpers that start the SDK against a fresh ServerStandIn and poll for asynchronous answers,
 * draining the Robolectric main looper between polls so that callbacks posted to it can run.
 */
package games.my.mrgs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.ServerStandIn;

/**
 * Starts the SDK against a fresh server stand-in, and waits for answers while running the main
 * looper.
 */
public final class TestSdk {
    private TestSdk() {
    }

    /**
     * The settings are pointed at the new server's url before the SDK starts, and "user-1" is set
     * only afterwards; the caller has to stop the returned server.
     */
    public static ServerStandIn start(MRGSSettings settings) {
        ServerStandIn server = ServerStandIn.start();
        MRGService.start(RuntimeEnvironment.getApplication(), settings.setServerUrl(server.url()));
        MRGSUsers.getInstance().setCurrentUserId("user-1");
        return server;
    }

    /**
     * Polls every 5 ms for up to 10 seconds; an interrupt becomes an AssertionError, so the test
     * ends instead of looping on.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

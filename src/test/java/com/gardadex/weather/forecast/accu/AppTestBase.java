package com.gardadex.weather.forecast.accu;

import android.app.Application;
import android.os.Looper;

import com.gardadex.weather.forecast.accu.network.UrlBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.WeatherServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app under Robolectric, with the stand-in web server of stubs/ on a free port of this
 * machine and the app's base URL pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The stand-in web server, shared by the tests of a class. */
    protected static WeatherServer server;

    /** The application. */
    protected Application app;

    @Before
    public void startServer() {
        // Created once per class, on port 0 so the system picks a free port. stopServer clears it
        // so the next class starts its own.
        if (server == null) {
            server = WeatherServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the app pointed at this class's server.
        UrlBuilder.setBaseUrl(baseUrl());
    }

    @After
    public void restoreServer() {
        // Tests point the base URL at closed ports or other servers; resetting it here keeps one
        // test's redirect from leaking into the next.
        UrlBuilder.setBaseUrl(baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * @return the stand-in server's base URL
     */
    protected static String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     *
     * @param what      what is awaited, for the failure message
     * @param condition the condition
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Ten seconds of wall-clock time, not looper time; the server answers on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before each idle, so a condition that never holds fails with the message
            // instead of hanging.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting goes on until the condition or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Runs what the awaited event posted to the main thread before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

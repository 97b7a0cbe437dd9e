/*
 * Checks WebSocket against a local SubscriptionServer, with WebSocketExample.App answering its
 * settings request. JUnit makes a new instance per test, so each test gets its own server, client
 * and App, and tearDown closes the client, unregisters the App and stops the server. connect() is
 * the usual first step: it calls config and waits until the server holds both start messages. The
 * tests then publish events and read the resulting broadcasts, or drop or close the connection and
 * count connections and start messages.
 */
package sv.com.tigosports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import graphql.SubscriptionServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    /**
     * Port 0 lets the system pick a free port, which url() later reports.
     */
    private final SubscriptionServer server = new SubscriptionServer(0);
    private final WebSocket webSocket = new WebSocket();
    private WebSocketExample.App app;

    @Before
    public void setUp() throws Exception {
        // url() starts the server and blocks until it listens, so the App answers with the real
        // port.
        app = new WebSocketExample.App(server.url());
    }

    @After
    public void tearDown() throws Exception {
        webSocket.removeWebSocketClient();
        // Without this the App would stay registered and keep receiving and answering broadcasts.
        app.broadcasts.unregisterReceiver(app);
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 20 ms sleep, so a condition that already holds returns
        // at once; after 10 s the assertion fails with "timed out".
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Configures, waits for both subscriptions, and gives the settings request. */
    private Intent connect() throws InterruptedException {
        webSocket.config(RuntimeEnvironment.getApplication());
        await(() -> server.received().size() == 2);
        // Non-blocking: gives the first queued intent, or null if nothing has arrived yet.
        return app.received.poll();
    }

    @Test
    public void configRequestsSettingsAndSubscribesToBothFields() throws Exception {
        assertTrue(connect().getBooleanExtra("refresh", false));
        Set<String> ids = new HashSet<>();
        Set<String> fields = new HashSet<>();
        for (String text : server.received()) {
            JSONObject start = new JSONObject(text);
            ids.add(start.getString("id"));
            JSONObject payload = start.getJSONObject("payload");
            // Splitting on braces and whitespace puts the field at index 1 for a query starting
            // with a keyword or a brace, e.g. "subscription { subscribeEC { deviceId } }" gives
            // "subscription", "subscribeEC", ...
            fields.add(new JSONObject(payload.getString("data")).getString("query").split("[{\\s]+")[1]);
            JSONObject authorization = payload.getJSONObject("extensions").getJSONObject("authorization");
            assertEquals("Bearer token-1", authorization.getString("Authorization"));
            assertEquals("sports.example", authorization.getString("host"));
        }
        // Two distinct ids show that each subscription was started under its own id.
        assertEquals(2, ids.size());
        assertEquals(Set.of("subscribeEC", "subscribeClosedSession"), fields);
    }

    @Test
    public void subscribeEcEventExitsThePlayer() throws Exception {
        connect();
        server.publish("subscribeEC", "{\"deviceId\":\"tv-1\",\"enableView\":false}");
        assertEquals("exitPlayer", app.received.poll(10, TimeUnit.SECONDS).getAction());
        // A dropped connection is opened again, 5 s later, with both subscriptions.
        server.getConnections().forEach(connection -> connection.close());
        // The server's list is never cleared, so 4 means the two first starts plus the two sent on
        // the new connection.
        await(() -> server.received().size() == 4);
        server.publish("subscribeEC", "{\"deviceId\":\"tv-1\",\"enableView\":false}");
        assertEquals("exitPlayer", app.received.poll(10, TimeUnit.SECONDS).getAction());
    }

    @Test
    public void closedSessionEventExitsThePlayerWithRefresh() throws Exception {
        connect();
        server.publish("subscribeClosedSession", "{\"closedSession\":true}");
        Intent exit = app.received.poll(10, TimeUnit.SECONDS);
        assertEquals("exitPlayerClosedSession", exit.getAction());
        assertTrue(exit.getBooleanExtra("refresh", false));
    }

    @Test
    public void removeClosesTheConnectionAndConfigConnectsAgain() throws Exception {
        connect();
        webSocket.removeWebSocketClient();
        await(() -> server.getConnections().isEmpty());
        // received() still holds 2 from the first connection, so this connect() returns at once;
        // the wait for 4 below is what proves the new connection subscribed again.
        connect();
        await(() -> server.received().size() == 4);
    }

    @Test
    public void settingsThatBuildNoSecondClient() throws Exception {
        // A malformed url builds no client, so the next good settings still connect.
        String url = app.url;
        // The space makes the url unparsable as a URI, so these settings can't build a client.
        app.url = "ws://bad host";
        webSocket.config(RuntimeEnvironment.getApplication());
        app.url = url;
        // The request from config was already answered with the bad url, so good settings are sent
        // directly.
        app.answer();
        await(() -> server.received().size() == 2);
        // While a client exists, further settings are ignored.
        app.answer();
        // A fixed pause gives the ignored settings time to act; a second client would show as a
        // second connection or extra start messages.
        Thread.sleep(500);
        assertEquals(1, server.getConnections().size());
        assertEquals(2, server.received().size());
    }
}

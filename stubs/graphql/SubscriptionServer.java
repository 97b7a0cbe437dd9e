/*
 * Stand-in for the GraphQL subscription service that WebSocket talks to, which can't be had here:
 * a graphql-ws server on 127.0.0.1 that acknowledges "start" messages and keeps each subscription
 * under its first field, to which publish() sends "data" frames.
 */
package graphql;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * url() calls start() while onStart has not yet released the latch, then waits up to ten seconds
 * for it; onOpen gives each connection an empty field-to-id map, onMessage fills that map from
 * start messages and adds every message text to received, publish reads the map, and onClose
 * removes it.
 */
public class SubscriptionServer extends WebSocketServer {
    private static final Pattern FIRST_FIELD = Pattern.compile("\\{\\s*(\\w+)");

    /** Per open connection: subscription id by field. */
    private final Map<WebSocket, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public SubscriptionServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port),
                List.of(new Draft_6455(List.of(), List.of(new Protocol("graphql-ws")))));
    }

    /** Starts the server if needed and gives its ws:// url once it listens. */
    public String url() throws InterruptedException {
        if (started.getCount() > 0) {
            start();
            started.await(10, TimeUnit.SECONDS);
        }
        return "ws://127.0.0.1:" + getPort() + "/graphql";
    }

    public List<String> received() {
        return received;
    }

    public void publish(String field, String json) {
        subscriptions.forEach((connection, ids) -> {
            String id = ids.get(field);
            if (id != null && connection.isOpen()) {
                connection.send("{\"id\":" + JSONObject.quote(id) + ",\"type\":\"data\",\"payload\":{\"data\":{"
                        + JSONObject.quote(field) + ":" + json + "}}}");
            }
        });
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        subscriptions.put(connection, new ConcurrentHashMap<>());
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        try {
            JSONObject start = new JSONObject(message);
            if ("start".equals(start.getString("type"))) {
                String id = start.getString("id");
                String query = new JSONObject(start.getJSONObject("payload").getString("data")).getString("query");
                Matcher field = FIRST_FIELD.matcher(query);
                if (field.find()) {
                    subscriptions.get(connection).put(field.group(1), id);
                }
                connection.send(new JSONObject().put("id", id).put("type", "start_ack").toString());
            }
        } catch (JSONException e) {
            System.out.println("SubscriptionServer: unreadable message: " + e.getMessage());
        }
        received.add(message);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        subscriptions.remove(connection);
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.out.println("SubscriptionServer: " + e);
    }
}

/*
 * Connects to a GraphQL-over-WebSocket endpoint and turns two server subscriptions into local
 * broadcasts that tell a player to exit. The address and credentials arrive by local broadcast.
 * config stores the context, listens for "eventSetConfigSocket", then broadcasts
 * "eventGetConfigSocket" with refresh set. The url, host and authorization extras of the answer
 * reach createWebSocketClient, which builds a single client, puts two "start" messages in the
 * shared subscriptions array and connects. onOpen reads that array, and onTextReceived looks for
 * subscription names in incoming text. removeWebSocketClient undoes both the listener and the
 * client.
 */
package sv.com.tigosports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import tech.gusavila92.websocketclient.WebSocketClient;

/**
 * Holds at most one receiver and one client at a time; both are null until config and again after
 * removeWebSocketClient.
 */
public class WebSocket {
    private WebSocketClient webSocketClient;
    private BroadcastReceiver receiver;
    private Context contextApp;
    /**
     * Filled in createWebSocketClient just before connect, so onOpen finds it ready. It keeps the
     * messages built from the first url, host and authorization for the whole life of the client,
     * automatic reconnects included.
     */
    private String[] subscriptions;

    public void config(Context contextApp) {
        this.contextApp = contextApp;
        // The receiver is registered before the request below, so an answer sent at once is heard.
        // Repeat config calls reuse it until removeWebSocketClient clears it.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("WebSocket-onReceive", "START");
                    String url = intent.getExtras().getString("url");
                    String host = intent.getExtras().getString("host");
                    String Authorization = intent.getExtras().getString("authorization");
                    createWebSocketClient(url, host, Authorization);
                }
            };
            LocalBroadcastManager.getInstance(this.contextApp).registerReceiver(receiver, new IntentFilter("eventSetConfigSocket"));
        }

        Intent getConfigSocketEvent = new Intent("eventGetConfigSocket");
        Bundle getConfigSocketBundle = new Bundle();
        getConfigSocketBundle.putBoolean("refresh", true);
        getConfigSocketEvent.putExtras(getConfigSocketBundle);
        // sendBroadcastSync runs any receivers of eventGetConfigSocket on this thread before
        // config returns.
        LocalBroadcastManager.getInstance(this.contextApp).sendBroadcastSync(getConfigSocketEvent);
    }

    /**
     * A url that does not parse as a URI is logged and ignored. Once a client exists, later calls
     * do nothing, so new url, host or authorization values are dropped until removeWebSocketClient
     * clears it.
     */
    private void createWebSocketClient(String url, String host, String Authorization) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        if (webSocketClient == null) {
            webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen() {
                    Log.i("WebSocket", "Session is starting");
                    // Each connection, the first and every reopened one, starts both subscriptions.
                    for (String subscription : subscriptions) {
                        send(subscription);
                    }
                }

                @Override
                public void onTextReceived(String message) {
                    // Messages can carry access and refresh tokens, so only their size is logged
                    Log.i("WebSocket-msg", "message received (" + message.length() + " chars)");
                    // Matching is by substring on the raw text. A message that names both
                    // subscriptions fires both broadcasts, and any message that mentions the name
                    // counts, whatever its type.
                    if (message.contains("subscribeEC")) {
                        Intent PlayerEvent = new Intent("exitPlayer");
                        Bundle PlayerBundle = new Bundle();
                        // The exitPlayer broadcast carries an empty bundle, so listeners get only
                        // the action.
                        PlayerEvent.putExtras(PlayerBundle);
                        LocalBroadcastManager.getInstance(contextApp).sendBroadcastSync(PlayerEvent);
                    }
                    if (message.contains("subscribeClosedSession")) {
                        Intent PlayerEventClosedSession = new Intent("exitPlayerClosedSession");
                        Bundle PlayerBundleClosedSession = new Bundle();
                        // Sets the same refresh flag that config puts on its request.
                        PlayerBundleClosedSession.putBoolean("refresh", true);
                        PlayerEventClosedSession.putExtras(PlayerBundleClosedSession);
                        LocalBroadcastManager.getInstance(contextApp).sendBroadcastSync(PlayerEventClosedSession);
                    }

                }

                @Override
                public void onBinaryReceived(byte[] data) {
                }

                @Override
                public void onPingReceived(byte[] data) {
                }

                @Override
                public void onPongReceived(byte[] data) {
                }

                @Override
                public void onException(Exception e) {
                    // String.valueOf writes "null" when the exception has no message instead of
                    // passing null to Log.i.
                    Log.i("WebSocket-errorr", String.valueOf(e.getMessage()));
                    System.out.println(e.getMessage());

                }

                @Override
                public void onCloseReceived() {
                    Log.i("WebSocket", "Closed ");
                    System.out.println("onCloseReceived");
                }
            };
            // Connect timeout is 1000 * 60 * 5 = 300000 ms, five minutes; read timeout is 60000 *
            // 2 = 120000 ms, two minutes.
            webSocketClient.setConnectTimeout(1000 * 60 * 5);
            webSocketClient.setReadTimeout(60000 * 2);
            // After a drop the library waits 5000 ms before each reconnect attempt, and onOpen
            // then sends the subscriptions again.
            webSocketClient.enableAutomaticReconnection(5000);
            // Asks the server for the graphql-ws subprotocol, whose "start" messages are built
            // below.
            webSocketClient.addHeader("Sec-WebSocket-Protocol", "graphql-ws");

            // The query is escaped twice. The Java text \\\\n becomes \\n in the outer JSON, which
            // decodes to \n inside the data string, which in turn decodes to a newline when that
            // string is parsed as JSON. The id is a fresh random UUID, and authorization and host
            // are placed as given under payload.extensions.authorization.
            String msgSubscription = "{\n" +
                    "  \"id\": \"" + UUID.randomUUID().toString() + "\",\n" +
                    "  \"payload\": {\n" +
                    "    \"data\": \"{\\\"query\\\":\\\"subscription {\\\\n" +
                    " subscribeEC {\\\\n" +
                    " __typename\\\\n" +
                    " deviceId\\\\n" +
                    " enableView\\\\n" +
                    " userId\\\\n" +
                    " itemEnable{\\\\n" +
                    " deviceId\\\\n" +
                    " enableView\\\\n" +
                    " userId\\\\n" +
                    " }\\\\n" +
                    "  }\\\\n" +
                    " }\\\",\\\"variables\\\":{}}\",\n" +
                    "      \"extensions\": {\n" +
                    "        \"authorization\": {\n" +
                    "          \"Authorization\": \"" + Authorization + "\",\n" +
                    "          \"host\": \"" + host + "\"\n" +
                    "         }\n" +
                    "      }\n" +
                    "  },\n" +
                    "  \"type\": \"start\"\n" +
                    "}";
            // Same shape as msgSubscription, but subscribes to closed-session events that carry
            // tokens and account fields. A second UUID keeps the two operation ids apart.
            String msgSubscriptionSession = "{\n" +
                    "  \"id\": \"" + UUID.randomUUID().toString() + "\",\n" +
                    "  \"payload\": {\n" +
                    "    \"data\": \"{\\\"query\\\":\\\"subscription {\\\\n" +
                    " subscribeClosedSession {\\\\n" +
                    " __typename\\\\n" +
                    " accessToken\\\\n" +
                    " accounts {\\\\n" +
                    "     billingType\\\\n" +
                    "     businessCategory\\\\n" +
                    "     businessUnit\\\\n" +
                    "     linkedHomeids\\\\n" +
                    "     linkedMsisdns\\\\n" +
                    "     nationalId\\\\n" +
                    "     nationalIdType\\\\n" +
                    "     planId\\\\n" +
                    "     planName\\\\n" +
                    "     planType\\\\n" +
                    "     primarySubscriberId\\\\n" +
                    "     registrationDate\\\\n" +
                    " }\\\\n" +
                    " address {\\\\n" +
                    "     city\\\\n" +
                    "     ip\\\\n" +
                    "     state\\\\n" +
                    " }\\\\n" +
                    " closedSession\\\\n" +
                    " master\\\\n" +
                    " country\\\\n" +
                    " deviceId\\\\n" +
                    " enableView\\\\n" +
                    " recentActivity\\\\n" +
                    " firstSession\\\\n" +
                    " status\\\\n" +
                    " refreshToken\\\\n" +
                    " systemInfo {\\\\n" +
                    "     operatingSystem\\\\n" +
                    "     browser\\\\n" +
                    " }\\\\n" +
                    " userId\\\\n" +
                    " }\\\\n" +
                    " }\\\",\\\"variables\\\":{}}\",\n" +
                    "      \"extensions\": {\n" +
                    "        \"authorization\": {\n" +
                    "          \"Authorization\": \"" + Authorization + "\",\n" +
                    "          \"host\": \"" + host + "\"\n" +
                    "         }\n" +
                    "      }\n" +
                    "  },\n" +
                    "  \"type\": \"start\"\n" +
                    "}";

            // Assigned before connect so the array is in place when onOpen runs.
            subscriptions = new String[]{msgSubscription, msgSubscriptionSession};
            webSocketClient.connect();
        }
    }

    /**
     * Does nothing before config. Nulling the fields lets the next config call listen
     * again and build a new client.
     */
    public void removeWebSocketClient() {
        // Unregistering needs the context stored by config, which is why a call before config does
        // nothing here.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(contextApp).unregisterReceiver(receiver);
            receiver = null;
        }
        if (webSocketClient != null) {
            // The client is closed before the reference is dropped, since afterwards nothing here
            // could reach it to close it.
            webSocketClient.close();
            webSocketClient = null;
        }
    }
}

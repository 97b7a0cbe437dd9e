/*
 * Stand-in for the websocket client library that WebSocket is written against, which no registry
 * here serves: only the members that sv.com.tigosports.WebSocket uses, handing the protocol to
 * org.java-websocket's client.
 */
package tech.gusavila92.websocketclient;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public abstract class WebSocketClient {
    private final URI uri;
    private final Map<String, String> headers = new HashMap<>();
    private int connectTimeout;
    private int readTimeout;
    private long reconnectionWait = -1;
    private boolean closed;
    private Connection connection;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();

    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    /** A silent connection counts as lost after this long. */
    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    /** A connection that drops, not one ended by close(), is opened again after this wait. */
    public void enableAutomaticReconnection(long waitMilliseconds) {
        reconnectionWait = waitMilliseconds;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /** Returns at once: the connection opens in the background. */
    public synchronized void connect() {
        connection = new Connection();
        // java-websocket takes whole seconds here and turns its ping-based lost-connection check
        // off at 0 or less, so a read timeout under 1000 ms disables it in this stub, whereas
        // gusavila92's client sets the value in milliseconds as the socket's read timeout.
        connection.setConnectionLostTimeout(readTimeout / 1000);
        connection.connect();
    }

    public synchronized void send(String text) {
        connection.send(text);
    }

    public synchronized void close() {
        closed = true;
        if (connection != null) {
            connection.close();
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {
        Connection() {
            super(WebSocketClient.this.uri, new Draft_6455(), new HashMap<>(headers), connectTimeout);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            WebSocketClient.this.onOpen();
        }

        @Override
        public void onMessage(String message) {
            onTextReceived(message);
        }

        @Override
        public void onMessage(ByteBuffer data) {
            onBinaryReceived(bytes(data));
        }

        @Override
        public void onWebsocketPing(WebSocket socket, Framedata ping) {
            super.onWebsocketPing(socket, ping);
            onPingReceived(bytes(ping.getPayloadData()));
        }

        @Override
        public void onWebsocketPong(WebSocket socket, Framedata pong) {
            onPongReceived(bytes(pong.getPayloadData()));
        }

        @Override
        public void onError(Exception e) {
            onException(e);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (remote) {
                onCloseReceived();
            }
            if (reconnectionWait >= 0) {
                new Thread(this::reconnectLater).start();
            }
        }

        private void reconnectLater() {
            try {
                Thread.sleep(reconnectionWait);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (WebSocketClient.this) {
                if (!closed) {
                    WebSocketClient.this.connect();
                }
            }
        }
    }
}

/*
 * Runs the client end to end under Robolectric against a local SubscriptionServer. App answers
 * each settings request broadcast with the server's url, a host and an authorization token, then
 * prints each exit broadcast it gets. The run waits for both subscriptions, publishes one event on
 * each field and collects the three broadcasts before closing the client and the server.
 */
package sv.com.tigosports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import graphql.SubscriptionServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's start, hosted by Robolectric: mvn -q test -Dtest=WebSocketExample */
@RunWith(RobolectricTestRunner.class)
public class WebSocketExample {
    /** The app around WebSocket: its settings provider answers at once, its screens get the exits. */
    static class App extends BroadcastReceiver {
        /**
         * Both App and the tested code reach this manager through the Robolectric application, so
         * broadcasts sent on it there reach this receiver.
         */
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        /**
         * Every intent lands here in arrival order, the settings request included, so tests can
         * poll them one by one; the queue has no bound.
         */
        final BlockingQueue<Intent> received = new LinkedBlockingQueue<>();
        String url;

        App(String url) {
            this.url = url;
            IntentFilter filter = new IntentFilter("eventGetConfigSocket");
            filter.addAction("exitPlayer");
            filter.addAction("exitPlayerClosedSession");
            broadcasts.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Queued before answering, so the request always sits ahead of any broadcast its
            // answer leads to.
            received.add(intent);
            if (intent.getAction().equals("eventGetConfigSocket")) {
                answer();
            } else {
                System.out.println(intent.getAction() + " refresh=" + intent.getBooleanExtra("refresh", false));
            }
        }

        void answer() {
            Intent settings = new Intent("eventSetConfigSocket");
            settings.putExtra("url", url);
            settings.putExtra("host", "sports.example");
            settings.putExtra("authorization", "Bearer token-1");
            // sendBroadcastSync dispatches to the matching receivers before returning, so the
            // settings are delivered while the request is still being handled.
            broadcasts.sendBroadcastSync(settings);
        }
    }

    @Test
    public void run() throws Exception {
        SubscriptionServer server = new SubscriptionServer(0);
        App app = new App(server.url());
        WebSocket webSocket = new WebSocket();
        webSocket.config(RuntimeEnvironment.getApplication());
        // Waits up to 500 × 20 ms = 10 s for two start messages, one per subscription; publish
        // only reaches subscriptions the server has already recorded.
        for (int i = 0; i < 500 && server.received().size() < 2; i++) {
            Thread.sleep(20);
        }
        server.publish("subscribeEC", "{\"deviceId\":\"tv-1\",\"enableView\":false}");
        server.publish("subscribeClosedSession", "{\"closedSession\":true}");
        for (int i = 0; i < 3; i++) { // the request, then the two exits
            // Results go unchecked; each poll gives up after 10 s, so the run still ends if a
            // broadcast never comes.
            app.received.poll(10, TimeUnit.SECONDS);
        }
        webSocket.removeWebSocketClient();
        server.stop();
    }
}

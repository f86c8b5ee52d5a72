/*
 * Gives the chat tests a shared fixture: the first setup picks two free loopback ports, points
 * Jiver's host properties at them and starts a ChatBackEnd. Every setup then calls Jiver.init, and
 * every teardown disconnects and clears Jiver's static fields by reflection. Jiver's callbacks
 * reach a Recorder, which turns each one into a line of text in events and keeps the model object
 * at the same index in received. The waiting helpers idle the Robolectric main looper while they
 * poll a condition, so work posted to that looper runs. Peer plays a second member with APIClient
 * and WSClient directly, and call turns one asynchronous APIClient request into a blocking one.
 */
package com.dortarel.jia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortarel.jia.model.BroadcastMessage;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.SystemMessage;
import com.dortarel.jia.model.TypeStatus;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.ChatBackEnd;

/**
 * Runs each test against the stand-in back end, started once for all test classes, since Jiver
 * reads its hosts once. Each test gets a new Jiver instance and records its events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestCase {
    /**
     * Static, so it outlives the per-test instances JUnit creates; it is null only until the first
     * setup, and nothing here stops it.
     */
    static ChatBackEnd backEnd;
    /**
     * Kept so Peer, a static nested class, can build its APIClient against the same HTTP host that
     * Jiver gets through the system property.
     */
    static String apiHost;

    /** Every event as text, e.g. "connect app.lobby" or "message ann: hi". */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Index-aligned with events: record appends to both in the same order, so
     * received.get(events.indexOf(line)) yields the model behind that line.
     */
    final List<Object> received = new CopyOnWriteArrayList<>();

    @Before
    public void startBackEnd() throws Exception {
        // Runs once per JVM; later setups go straight to Jiver.init because the back end and the
        // host properties already exist.
        if (backEnd == null) {
            // Two separate calls, so the HTTP server and the socket server each get their own
            // port.
            int httpPort = freePort();
            int wsPort = freePort();
            apiHost = "http://127.0.0.1:" + httpPort;
            // Both host properties are set before any Jiver call in this run; Peer's WSClient
            // reads the socket host back from the same property.
            System.setProperty("jiver.api.host", apiHost);
            System.setProperty("jiver.ws.host", "ws://127.0.0.1:" + wsPort);
            // The order of the URLs fixes the order of the channel list and the ids: the back end
            // numbers rooms from 1 as it adds them, so app.lobby is id 1, and a list with limit 2
            // pages as lobby and games, then music and history, then files.
            backEnd = new ChatBackEnd(httpPort, wsPort, "app.lobby", "app.games", "app.music", "app.history", "app.files");
            backEnd.start();
        }
        // Called in every setup because the teardown nulls the singleton.
        Jiver.init("app");
    }

    @After
    public void dropJiver() throws Exception {
        // Disconnects while the instance still exists, before its fields are cleared.
        Jiver.disconnect();
        // Resets both static fields so the next test's init starts from nothing, including any
        // responder set by setUnityResponder; if either field is renamed in Jiver,
        // getDeclaredField throws NoSuchFieldException and every test fails here.
        for (String name : new String[] {"sInstance", "sUnityResponder"}) {
            Field field = Jiver.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the operating system pick a free port; try-with-resources closes the
        // socket at once so the back end can bind that port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task already due on the main looper, so callbacks posted there
            // reach the Recorder before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a condition met on the last pass
            // still passes; fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time. */
    static void idleFor(long millis) throws InterruptedException {
        // Used where a test must show that something did not happen: it keeps delivering
        // main-thread work for the whole span instead of stopping early.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void awaitEvent(String event) throws InterruptedException {
        // Matches a whole event line exactly; on timeout the message lists the events seen so far.
        await(event + " in " + events, () -> events.contains(event));
    }

    /** Waits for an event that starts with the prefix and holds the part. */
    void awaitEvent(String prefix, String part) throws InterruptedException {
        await(prefix + " with " + part + " in " + events, () -> events.stream().anyMatch(e -> e.startsWith(prefix) && e.contains(part)));
    }

    /**
     * Counts exact matches, which lets tests tell a repeated event, such as a second join message,
     * from the first.
     */
    int count(String event) {
        int count = 0;
        for (String e : events) {
            count += e.equals(event) ? 1 : 0;
        }
        return count;
    }

    /** Logs in, joins and connects as the given user, and waits for onConnect. */
    void connect(String userId, String channelUrl) throws InterruptedException {
        Jiver.login(userId, userId + " name");
        Jiver.join(channelUrl);
        // The handler is set before connect so onConnect and the join's system message are
        // recorded.
        Jiver.setEventHandler(new Recorder());
        Jiver.connect();
        // Returns once onConnect is seen, so the join's system message may still be on its way.
        awaitEvent("connect " + channelUrl);
    }

    /** Makes one APIClient call and waits for its reply. */
    static JsonElement call(Consumer<APIClient.APIClientEventHandler> request) throws Exception {
        // One-element arrays let the anonymous handler hand its results back to this thread.
        final JsonElement[] response = new JsonElement[1];
        final Exception[] error = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.accept(new APIClient.APIClientEventHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(JsonElement r, Exception e) {
                response[0] = r;
                error[0] = e;
                done.countDown();
            }
        });
        // The boolean from await is ignored: after ten seconds without onEnd both slots are still
        // null and null is returned.
        done.await(10, TimeUnit.SECONDS);
        // An error passed to onEnd is rethrown on the test thread so the test fails with it.
        if (error[0] != null) {
            throw error[0];
        }
        return response[0];
    }

    /** A second member of a channel, played with the library's own HTTP and socket clients. */
    static class Peer {
        /**
         * Separate clients from Jiver's, so the back end sees a second user with its own session
         * key and socket.
         */
        final APIClient api = new APIClient(apiHost, "app");
        final WSClient socket = new WSClient(System.getProperty("jiver.ws.host"));
        /**
         * Raw frames as received, each a four-letter command followed by its JSON; written from
         * the socket's thread, read by the test thread.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        String key;
        long channelId;

        Peer(String userId) throws Exception {
            // Guest login answers with a new session key, which the LOGI frame later hands to the
            // socket.
            key = call(h -> api.guestLogin(userId, userId + " name", h)).getAsJsonObject().get("key").getAsString();
        }

        /** Joins over HTTP and the socket, and waits for the join's SYSM. */
        Peer join(String channelUrl) throws Exception {
            // The HTTP join must come first: it adds the user to the room's members, and the back
            // end refuses a socket JOIN from a non-member.
            channelId = Channel.build(call(h -> api.channelJoin(channelUrl, h))).getId();
            socket.setEventHandler(new WSClient.WSClientEventHandler() {
                @Override
                public void onOpen() {
                    // LOGI before JOIN: the back end ties the socket to a user only on LOGI and
                    // refuses any other frame before it. The JOIN asks for up to 50 stored frames
                    // newer than timestamp 0, that is, the room's history.
                    socket.send(Command.bLogin(key));
                    socket.send(Command.bJoin(channelId, 0, 50));
                }

                @Override
                public void onMessage(String rawString) {
                    frames.add(rawString);
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onError() {
                }
            });
            socket.connect();
            // The back end sends a join's SYSM to every socket in the room including the joiner,
            // so the peer's own join message ends the wait.
            await("the peer's join", () -> frames("SYSM").size() > 0);
            return this;
        }

        boolean got(String command, String part) {
            return frames(command).stream().anyMatch(frame -> frame.contains(part));
        }

        /**
         * Prefix match on the four-letter command; got adds a substring test on the whole frame,
         * e.g. got("MESG", "\"hello\"").
         */
        List<String> frames(String command) {
            List<String> found = new ArrayList<>();
            for (String frame : frames) {
                if (frame.startsWith(command)) {
                    found.add(frame);
                }
            }
            return found;
        }
    }

    /**
     * Not static, so each Recorder writes to the lists of the test that created it.
     */
    class Recorder implements JiverEventHandler {
        private void record(String event, Object model) {
            events.add(event);
            received.add(model);
        }

        @Override
        public void onConnect(Channel channel) {
            record("connect " + channel.getUrl(), channel);
        }

        @Override
        public void onError(int code) {
            record("error " + code, code);
        }

        @Override
        public void onMessageReceived(Message message) {
            // The " (past)" suffix marks messages delivered as history, so tests can tell loaded
            // pages from live messages.
            record("message " + message.getSenderId() + ": " + message.getMessage() + (message.isPast() ? " (past)" : ""), message);
        }

        @Override
        public void onSystemMessageReceived(SystemMessage message) {
            record("system " + message.getMessage(), message);
        }

        @Override
        public void onBroadcastMessageReceived(BroadcastMessage message) {
            record("broadcast " + message.getMessage(), message);
        }

        @Override
        public void onFileReceived(FileLink fileLink) {
            record("file " + fileLink.getSenderId() + ": " + fileLink.getFileInfo().getName(), fileLink);
        }

        @Override
        public void onMessagingStarted(MessagingChannel channel) {
            record("messaging started " + channel.getMemberCount(), channel);
        }

        @Override
        public void onMessagingEnded(MessagingChannel channel) {
            record("messaging ended " + channel.getUrl(), channel);
        }

        @Override
        public void onReadReceived(ReadStatus status) {
            // The status's JSON goes into the line so tests can match fields such as "ts":7 with
            // the two-argument awaitEvent.
            record("read " + status.toJson(), status);
        }

        @Override
        public void onTypeStartReceived(TypeStatus status) {
            record("type start " + status.toJson(), status);
        }

        @Override
        public void onTypeEndReceived(TypeStatus status) {
            record("type end " + status.toJson(), status);
        }

        @Override
        public void onMessagesLoaded(int count) {
            record("loaded " + count, count);
        }
    }
}

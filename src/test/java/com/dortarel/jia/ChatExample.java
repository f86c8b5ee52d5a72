/*
 * Drives the static Jiver API end to end: init, login, join and connect, then optionally a move to
 * a one-to-one channel. It then sends messages, typing and read marks and, without Unity, pages
 * back through history, uploads and sends a file, and pages through channels. Callbacks arrive
 * through the main looper, so every wait runs idle, which drains that looper between short sleeps.
 * Results land in the volatile fields that idleUntil polls. The run ends by listing one-to-one
 * channels when a peer is set, ending that messaging, and disconnecting.
 */
package com.dortarel.jia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortarel.jia.model.BroadcastMessage;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.FileInfo;
import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.SystemMessage;
import com.dortarel.jia.model.TypeStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * The README's example: the library run as an Android app runs it (Robolectric is its host here),
 * against the back end that -Djiver.api.host and -Djiver.ws.host name. The default test run skips it.
 * -Duser=ann -Dchannel=app.lobby -Dwait=20 (seconds to listen before it ends);
 * -Dpeer=bob: chats with bob in a one-to-one channel instead;
 * -Dunity=ChatResponder: hands every event to Unity (the UnityPlayer stand-in prints them).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Set by Printer.onMessagingStarted; the wait after startMessaging watches it, and the join
     * and endMessaging use it.
     */
    private volatile String messagingUrl;
    /**
     * Set to -1 while a history load is pending; onMessagesLoaded sets the count, and 0 ends the
     * paging loop.
     */
    private volatile int loaded;
    /**
     * Null while a channel page is pending; an empty page ends the paging loop.
     */
    private volatile Collection<Channel> page;
    /**
     * Set by the upload callback, which gets a null info on failure, so a failed upload makes the
     * wait time out after ten seconds.
     */
    private volatile FileInfo uploaded;

    @Test
    public void run() throws Exception {
        String user = System.getProperty("user", "ann");
        String peer = System.getProperty("peer");
        String unity = System.getProperty("unity");

        Jiver.init("app");
        Jiver.login(user, user + " (example)");
        Jiver.setLastMessageLimit(1);
        if (unity != null) {
            // With a Unity responder, Printer is not installed, so the later branch skips the
            // steps that wait on the fields Printer sets.
            Jiver.setUnityResponder(unity);
        } else {
            Jiver.setEventHandler(new Printer());
        }
        Jiver.join(System.getProperty("channel", "app.lobby"));
        Jiver.connect();
        // Two seconds of looper time for the login and connection replies to arrive before
        // anything is sent.
        idle(2000);
        if (peer != null) {
            // Once logged in, opens the one-to-one channel and moves there.
            Jiver.startMessaging(peer);
            // Waits for onMessagingStarted to record the URL, failing after ten seconds.
            idleUntil(() -> messagingUrl != null);
            Jiver.join(messagingUrl);
            Jiver.connect();
            idle(2000);
        }

        Jiver.send("Hello from " + user);
        Jiver.sendWithData("Hello with data", "{\"mood\":\"happy\"}");
        Jiver.typeStart();
        Jiver.typeEnd();
        Jiver.markAsRead();
        idle(1500);

        if (unity != null) {
            Jiver.queryChannelListForUnity();
        } else {
            // Pages back through the channel's history, one message at a time.
            do {
                // Reset before each request so the wait can tell a new answer from the last one;
                // e.g. loads of 1, 1 and 0 make three rounds.
                loaded = -1;
                Jiver.loadMoreMessages(1);
                idleUntil(() -> loaded >= 0);
            } while (loaded > 0);

            File file = File.createTempFile("hello", ".txt");
            Files.write(file.toPath(), ("A file from " + user).getBytes("UTF-8"));
            // The size is taken from the temp file, which holds exactly the bytes just written.
            Jiver.uploadFile(file, "text/plain", (int) file.length(), "example", (info, e) -> uploaded = info);
            idleUntil(() -> uploaded != null);
            // Downloads the uploaded URL and compares it byte for byte with the local file to show
            // the round trip.
            try (InputStream in = new URL(uploaded.getUrl()).openStream()) {
                System.out.println("Uploaded " + uploaded.getUrl() + ", same bytes back: "
                        + Arrays.equals(in.readAllBytes(), Files.readAllBytes(file.toPath())));
            }
            Jiver.sendFile(uploaded);

            ChannelListQuery query = Jiver.queryChannelList();
            // Two channels per page, so the loop makes several next() calls and stops at the first
            // empty page.
            query.setLimit(2);
            do {
                // Cleared each round so that idleUntil waits for this page's onResult.
                page = null;
                query.next(new ChannelPrinter("Channel page"));
                idleUntil(() -> page != null);
            } while (!page.isEmpty());
            // A second query with a keyword; its result is printed but not waited for, and the
            // idle below gives it time to arrive.
            Jiver.queryChannelList("gam").next(new ChannelPrinter("Channels holding 'gam'"));
        }

        // "wait" is in seconds, e.g. the default 20 gives 20000 ms of listening.
        idle(Long.parseLong(System.getProperty("wait", "20")) * 1000);
        if (peer != null) {
            Jiver.queryMessagingChannelList().next(new MessagingChannelListQuery.MessagingChannelListQueryResult() {
                @Override
                public void onResult(Collection<MessagingChannel> channels) {
                    for (MessagingChannel channel : channels) {
                        // Prints each member's last read time in this channel, then the channel's
                        // unread count.
                        for (MessagingChannel.Member member : channel.getMembers()) {
                            System.out.println(channel.getUrl() + ": " + member.getName() + " read at " + channel.getLastReadMillis(member.getId()));
                        }
                        System.out.println(channel.getUrl() + ": " + channel.getUnreadMessageCount() + " unread");
                    }
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("Messaging channel list failed: " + e);
                }
            });
            // Gives the list query a second to answer before the messaging ends.
            idle(1000);
            Jiver.endMessaging(messagingUrl);
            idle(1000);
        }
        Jiver.disconnect();
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued for the main thread; under Robolectric they run only when the
            // looper is idled, so without this no callback would arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks the condition first and then idles 20 ms between checks, so a condition that
        // already holds returns at once.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); idle(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No answer in ten seconds.");
            }
        }
    }

    private class ChannelPrinter implements ChannelListQuery.ChannelListQueryResult {
        private final String title;

        ChannelPrinter(String title) {
            this.title = title;
        }

        @Override
        public void onResult(Collection<Channel> channels) {
            StringBuilder line = new StringBuilder(title + ":");
            for (Channel channel : channels) {
                line.append(' ').append(channel.getUrl()).append(" (").append(channel.getMemberCount()).append(" members)");
            }
            System.out.println(line);
            // Set after printing, so the paging loop moves on only once the page has been shown.
            page = channels;
        }

        @Override
        public void onError(Exception e) {
            System.out.println(title + " failed: " + e);
        }
    }

    private class Printer implements JiverEventHandler {
        @Override
        public void onConnect(Channel channel) {
            System.out.println("onConnect: " + channel.toJson());
        }

        @Override
        public void onError(int code) {
            System.out.println("onError: " + code);
        }

        @Override
        public void onMessageReceived(Message message) {
            System.out.println("onMessageReceived: " + (message.isPast() ? "(past) " : "") + message.getSenderName() + ": "
                    + message.getMessage() + " " + message.getData());
        }

        @Override
        public void onSystemMessageReceived(SystemMessage message) {
            System.out.println("onSystemMessageReceived: " + message.getMessage());
        }

        @Override
        public void onBroadcastMessageReceived(BroadcastMessage message) {
            System.out.println("onBroadcastMessageReceived: " + message.getMessage());
        }

        @Override
        public void onFileReceived(FileLink fileLink) {
            System.out.println("onFileReceived: " + fileLink.getSenderName() + ": " + fileLink.getFileInfo().getName() + " "
                    + fileLink.getFileInfo().getUrl());
        }

        @Override
        public void onMessagingStarted(MessagingChannel channel) {
            System.out.println("onMessagingStarted: " + channel.toJson());
            // Recorded for the later join of this channel and for endMessaging.
            messagingUrl = channel.getUrl();
        }

        @Override
        public void onMessagingEnded(MessagingChannel channel) {
            System.out.println("onMessagingEnded: " + channel.getUrl());
        }

        @Override
        public void onReadReceived(ReadStatus status) {
            System.out.println("onReadReceived: " + status.toJson());
        }

        @Override
        public void onTypeStartReceived(TypeStatus status) {
            System.out.println("onTypeStartReceived: " + status.toJson());
        }

        @Override
        public void onTypeEndReceived(TypeStatus status) {
            System.out.println("onTypeEndReceived: " + status.toJson());
        }

        @Override
        public void onMessagesLoaded(int count) {
            System.out.println("onMessagesLoaded: " + count);
            // Read by the history loop: the number of messages this load gave, with 0 meaning none
            // are left.
            loaded = count;
        }
    }
}

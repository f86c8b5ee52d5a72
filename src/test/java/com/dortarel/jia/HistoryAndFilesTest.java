/*
 * Tests history paging and file transfer against the back end. A peer posts messages before Jiver
 * joins, and Jiver pages back through the older ones. A file is uploaded over HTTP, fetched from
 * the returned URL and sent as a file message.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortarel.jia.model.FileInfo;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class HistoryAndFilesTest extends ChatTestCase {
    @Test
    public void loadMoreMessagesPagesBackUntilAnEmptyPage() throws Exception {
        Peer peer = new Peer("ida").join("app.history");
        for (int i = 1; i <= 5; i++) {
            peer.socket.send(Command.bMessage(peer.channelId, "m" + i, ""));
        }
        // The back end echoes each message to its sender too, so five MESG frames at the peer mean
        // all five are stored.
        await("the five messages", () -> peer.frames("MESG").size() == 5);
        // With a limit of 2, the join replays only the newest two stored messages, m4 and m5.
        Jiver.setLastMessageLimit(2);
        connect("jon", "app.history");
        awaitEvent("message ida: m4");
        awaitEvent("message ida: m5");
        assertFalse(events.toString().contains("m3"));

        // Each page asks for up to two messages older than the oldest seen: m3 and m2, then only
        // m1 is left, so the third page is empty.
        Jiver.loadMoreMessages(2);
        awaitEvent("loaded 2");
        assertTrue(events.contains("message ida: m3 (past)") && events.contains("message ida: m2 (past)"));
        Jiver.loadMoreMessages(2);
        awaitEvent("loaded 1");
        assertTrue(events.contains("message ida: m1 (past)"));
        Jiver.loadMoreMessages(2);
        awaitEvent("loaded 0");

        // After an empty page nothing loads until disconnect().
        Jiver.loadMoreMessages(2);
        // Half a second of looper work with no second "loaded 0" shows the call was dropped.
        idleFor(500);
        assertEquals(1, count("loaded 0"));
        Jiver.disconnect();
        // Connecting again without a new join reuses app.history, and paging starts over, so the
        // next page again holds two messages.
        Jiver.connect();
        await("the second connect", () -> count("connect app.history") == 2);
        Jiver.loadMoreMessages(2);
        await("a page again", () -> count("loaded 2") == 2);
        // The teardown only handles Jiver, so the peer's socket is closed here.
        peer.socket.disconnect();
    }

    @Test
    public void uploadedFileComesBackAndGoesOutAsAFileMessage() throws Exception {
        connect("kim", "app.files");
        Peer peer = new Peer("lee").join("app.files");
        File file = File.createTempFile("note", ".txt");
        byte[] bytes = "file body".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);

        FileInfo[] info = new FileInfo[1];
        Exception[] error = new Exception[1];
        // The callback gets the FileInfo or an exception; bytes.length is passed as the size.
        Jiver.uploadFile(file, "text/plain", bytes.length, "custom", (i, e) -> info[0] = i);
        await("the upload", () -> info[0] != null);
        assertEquals(file.getName(), info[0].getName());
        assertEquals("text/plain", info[0].getType());
        assertEquals("custom", info[0].getCustomField());
        // The URL in the reply is built from the request's Host header, so it can be fetched
        // straight back; equal bytes show the upload body was stored as sent.
        try (InputStream in = new URL(info[0].getUrl()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        Jiver.sendFile(info[0]);
        awaitEvent("file kim: " + file.getName());
        // The peer must see a FILE frame carrying the same URL.
        await("the peer's FILE", () -> peer.got("FILE", info[0].getUrl()));

        // A path that does not exist ends in the error callback instead of an upload.
        Jiver.uploadFile(new File(file.getPath() + ".missing"), "text/plain", 1, "", (i, e) -> error[0] = e);
        await("the failed upload", () -> error[0] != null);
        peer.socket.disconnect();
    }
}

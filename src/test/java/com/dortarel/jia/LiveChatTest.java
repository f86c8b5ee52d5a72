/*
 * Tests live traffic in one channel between Jiver and a Peer: messages both ways, extra data,
 * back-end broadcasts, the batching of markAsRead, and typing and read notices.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortarel.jia.model.Message;

import org.junit.Test;

public class LiveChatTest extends ChatTestCase {
    @Test
    public void sentMessagesReachEveryMember() throws Exception {
        connect("cid", "app.games");
        Peer peer = new Peer("dov").join("app.games");
        // The peer's join message reaching Jiver shows both sockets are in the same room.
        awaitEvent("system dov name joined");

        Jiver.send("hello");
        Jiver.sendWithData("with data", "{\"k\":1}");
        awaitEvent("message cid: hello");
        awaitEvent("message cid: with data");
        // received holds the Message at the same index as its event line, so its data can be
        // checked.
        assertEquals("{\"k\":1}", ((Message) received.get(events.indexOf("message cid: with data"))).getData());
        // The quotes around the text match it as a JSON string value in the peer's raw frames.
        await("the peer's copies", () -> peer.got("MESG", "\"hello\"") && peer.got("MESG", "\"with data\""));

        peer.socket.send(Command.bMessage(peer.channelId, "hi back", ""));
        awaitEvent("message dov: hi back");
        // A broadcast goes to every open socket, not just to one room.
        backEnd.broadcastMessage("news");
        awaitEvent("broadcast news");
        peer.socket.disconnect();
    }

    @Test
    public void markAsReadCallsWithinASecondSendOneRead() throws Exception {
        connect("eve", "app.games");
        Peer peer = new Peer("fay").join("app.games");

        Jiver.markAsRead();
        Jiver.markAsRead();
        Jiver.markAsRead();
        // Three calls in quick succession must produce a single READ at the peer.
        await("the READ", () -> peer.frames("READ").size() == 1);
        // 1.5 seconds without a second READ shows the other two calls were not sent later either.
        idleFor(1500);
        assertEquals(1, peer.frames("READ").size());
        // The READ carries the sender's user, so the peer can tell who read.
        assertTrue(peer.got("READ", "\"guest_id\":\"eve\""));
        // The timer keeps running, so a later call sends another READ.
        Jiver.markAsRead();
        await("the second READ", () -> peer.frames("READ").size() == 2);
        peer.socket.disconnect();
    }

    @Test
    public void typingAndReadsReachTheOthers() throws Exception {
        connect("gil", "app.games");
        Peer peer = new Peer("hal").join("app.games");

        Jiver.typeStart();
        Jiver.typeEnd();
        await("TPST and TPEN", () -> peer.got("TPST", "\"guest_id\":\"gil\"") && peer.got("TPEN", "\"guest_id\":\"gil\""));

        // The timestamps 5, 6 and 7 only tag the frames; the back end relays each frame with the
        // given ts to the room's other sockets but not back to the sender.
        peer.socket.send(Command.bTypeStart(peer.channelId, 5));
        peer.socket.send(Command.bTypeEnd(peer.channelId, 6));
        peer.socket.send(Command.bRead(peer.channelId, 7));
        awaitEvent("type start", "\"guest_id\":\"hal\"");
        awaitEvent("type end", "\"guest_id\":\"hal\"");
        awaitEvent("read", "\"ts\":7");
        peer.socket.disconnect();
    }
}

/*
 * Tests one-to-one channels, their refusals and the channel list. A messaging channel is started
 * with a peer, joined and used, then shows up in the messaging list with read times and unread
 * counts, and is ended. The list test pages through the back end's public channels and searches
 * them.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertEquals;

import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.MessagingChannel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessagingTest extends ChatTestCase {
    @Test
    public void oneToOneChannelCarriesMessagesReadTimesAndUnreadCounts() throws Exception {
        // The peer logs in before startMessaging so the back end already knows user mo; an unknown
        // guest id is refused.
        Peer peer = new Peer("mo");
        connect("nia", "app.lobby");
        Jiver.startMessaging("mo");
        // Starting adds both users to the channel, so it reports two members.
        awaitEvent("messaging started 2");
        String url = ((MessagingChannel) received.get(events.indexOf("messaging started 2"))).getUrl();
        // Starting a messaging channel does not join it; joining and connecting are separate
        // steps.
        Jiver.join(url);
        Jiver.connect();
        awaitEvent("connect " + url);

        // The peer can join only now: the back end refuses a messaging channel to anyone not
        // already a member, and startMessaging made mo one.
        peer.join(url);
        peer.socket.send(Command.bMessage(peer.channelId, "hi nia", ""));
        // The back end stores 1234 as mo's read time in the channel and relays the READ to nia.
        peer.socket.send(Command.bRead(peer.channelId, 1234));
        awaitEvent("message mo: hi nia");
        awaitEvent("read", "\"ts\":1234");

        List<MessagingChannel> listed = new ArrayList<>();
        Jiver.queryMessagingChannelList().next(new MessagingChannelListQuery.MessagingChannelListQueryResult() {
            @Override
            public void onResult(Collection<MessagingChannel> queryResult) {
                listed.addAll(queryResult);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        await("the messaging channels", () -> !listed.isEmpty());
        assertEquals(url, listed.get(0).getUrl());
        // The read time is looked up by member id, giving back the 1234 the peer sent.
        assertEquals(1234, listed.get(0).getLastReadMillis("mo"));
        // One unread: the peer's message is newer than nia's read time, which is still 0; nia's
        // own messages would not count.
        assertEquals(1, listed.get(0).getUnreadMessageCount());

        // Ending removes nia from the channel's members.
        Jiver.endMessaging(url);
        awaitEvent("messaging ended " + url);
        // Having left the channel, its history is refused.
        Jiver.loadMoreMessages(10);
        awaitEvent("error 15000");
        peer.socket.disconnect();
    }

    @Test
    public void unknownUserOrChannelIsRefused() throws Exception {
        connect("oli", "app.lobby");
        // A guest id the back end has never seen gives 14000, and ending a channel that is not a
        // messaging channel gives 14100.
        Jiver.startMessaging("nobody");
        awaitEvent("error 14000");
        Jiver.endMessaging("app.lobby");
        awaitEvent("error 14100");
    }

    @Test
    public void channelListPagesAndSearches() throws Exception {
        connect("pat", "app.lobby");
        ChannelListQuery query = Jiver.queryChannelList();
        // With limit 2 the five public channels come in the back end's order, two per page, and
        // the page after the last is empty.
        query.setLimit(2);
        assertEquals("app.lobby app.games", next(query));
        assertEquals("app.music app.history", next(query));
        assertEquals("app.files", next(query));
        assertEquals("", next(query));
        // The keyword matches part of a channel's name or URL; only app.games contains gam.
        assertEquals("app.games", next(Jiver.queryChannelList("gam")));
    }

    private String next(ChannelListQuery query) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        // One-element array so the anonymous result handler can flag the page as done.
        boolean[] done = new boolean[1];
        query.next(new ChannelListQuery.ChannelListQueryResult() {
            @Override
            public void onResult(Collection<Channel> queryResult) {
                for (Channel channel : queryResult) {
                    urls.add(channel.getUrl());
                }
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        await("a page", () -> done[0]);
        return String.join(" ", urls);
    }
}

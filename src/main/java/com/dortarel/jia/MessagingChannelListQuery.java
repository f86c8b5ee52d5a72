/*
 * Asks the client's messagingList for the whole list in one request. It builds MessagingChannel
 * objects from the reply's "channels" array on the pool thread and posts either the list or the
 * error to the main thread. It keeps no page, so every next() asks for the same full list again.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The logged-in user's one-to-one channels, with members, read times and unread counts, given on
 * the main thread.
 */
public class MessagingChannelListQuery {
    public interface MessagingChannelListQueryResult {
        void onResult(Collection<MessagingChannel> queryResult);

        void onError(Exception e);
    }

    private final Jiver.JiverClient mClient;

    public MessagingChannelListQuery(Jiver.JiverClient client) {
        mClient = client;
    }

    /**
     * Each call makes its own request, and replies to overlapping calls may arrive in either
     * order.
     */
    public void next(final MessagingChannelListQueryResult result) {
        mClient.messagingList(new APIClient.APIClientEventHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(JsonElement response, final Exception e) {
                if (e != null) {
                    mClient.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            result.onError(e);
                        }
                    });
                    return;
                }
                // Filled before it is posted, so the main thread only sees the complete list.
                final Collection<MessagingChannel> channels = new ArrayList<MessagingChannel>();
                for (JsonElement channel : response.getAsJsonObject().get("channels").getAsJsonArray()) {
                    // An entry that doesn't build is left out, as a bad frame is.
                    MessagingChannel built = MessagingChannel.build(channel);
                    if (built != null) {
                        channels.add(built);
                    }
                }
                mClient.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        result.onResult(channels);
                    }
                });
            }
        });
    }
}

/*
 * Calls the client's channelList with the current page, keyword and limit. It builds Channel
 * objects from the reply's "channels" array on the pool thread, then hands the list or the error
 * to the main thread through runOnUIThread. The page advances only on success, so after a failed
 * next() the same page is asked for again.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.Channel;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Pages through the back end's channels: each next() gives the following page, on the main thread.
 */
public class ChannelListQuery {
    public interface ChannelListQueryResult {
        void onResult(Collection<Channel> queryResult);

        void onError(Exception e);
    }

    private final Jiver.JiverClient mClient;
    private String mQuery = "";
    private int mLimit = 20;
    /**
     * One-based: the first next() asks for page 1, and each successful reply moves it on by one.
     */
    private int mPage = 1;

    public ChannelListQuery(Jiver.JiverClient client) {
        mClient = client;
    }

    /**
     * Keeps the channels whose name or URL holds the keyword.
     */
    public ChannelListQuery setQuery(String keyword) {
        mQuery = keyword;
        return this;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void next(final ChannelListQueryResult result) {
        mClient.channelList(mPage, mQuery, mLimit, new APIClient.APIClientEventHandler() {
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
                // Incremented on the pool thread before delivery, so a next() issued before
                // onResult arrives already asks for the following page.
                mPage++;
                // Filled completely before it is posted, so onResult only ever receives the
                // finished list.
                final Collection<Channel> channels = new ArrayList<Channel>();
                for (JsonElement channel : response.getAsJsonObject().get("channels").getAsJsonArray()) {
                    // An entry that doesn't build is left out, as a bad frame is.
                    Channel built = Channel.build(channel);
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

/*
 * Wraps each back-end endpoint as a POST to host plus path. Every argument is sent as a
 * URL-encoded query pair, and only an uploaded file goes in the body. call builds the URL on the
 * caller's thread, registers a Call in mCalls and runs it on a pool thread. That worker removes
 * its Call when done and delivers onEnd only if the Call was still registered, which is how
 * cancelAll silences replies. guestLogin wraps the caller's handler so the returned key is stored
 * in mSessionKey; calls made before that carry an empty key.
 */
package com.dortarel.jia;

import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The back end's HTTP calls. Each runs off the caller's thread and ends in onEnd with the parsed
 * JSON reply, or with the failure. After guest login every call carries that login's key.
 */
public class APIClient {
    /**
     * Both methods run on a pool thread, not the caller's thread; onStart comes before the request
     * is sent, and onEnd gets a null response whenever e is set.
     */
    public interface APIClientEventHandler {
        void onStart();

        void onEnd(JsonElement response, Exception e);
    }

    private final String mHost;
    private final String mAppId;
    /**
     * Volatile because guestLogin's handler writes it on a pool thread while call reads it on
     * whichever thread makes the next request.
     */
    private volatile String mSessionKey = "";
    /**
     * A cached pool gives each call an idle or new thread, so a slow request holds up no other and
     * replies may end in any order.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * The calls in flight; guarded by its own monitor because call, the workers and cancelAll all
     * change it.
     */
    private final Set<Call> mCalls = new HashSet<Call>();

    public APIClient(String host, String appId) {
        mHost = host;
        mAppId = appId;
    }

    public void guestLogin(String userId, String userName, final APIClientEventHandler eventHandler) {
        call("/v1/guest_login", null, new APIClientEventHandler() {
            @Override
            public void onStart() {
                eventHandler.onStart();
            }

            @Override
            public void onEnd(JsonElement response, Exception e) {
                if (e == null) {
                    // Stored before the caller's onEnd runs, so a request made from inside that
                    // onEnd already carries the new key.
                    mSessionKey = response.getAsJsonObject().get("key").getAsString();
                }
                eventHandler.onEnd(response, e);
            }
        }, "guest_id", userId, "nickname", userName);
    }

    public void channelJoin(String channelUrl, APIClientEventHandler eventHandler) {
        call("/v1/channel_join", null, eventHandler, "channel_url", channelUrl);
    }

    public void channelList(int page, String query, int limit, APIClientEventHandler eventHandler) {
        // Numbers go as decimal strings, e.g. page 2 with limit 20 adds page=2 and limit=20;
        // encode sends a null query as an empty value.
        call("/v1/channel_list", null, eventHandler, "page", "" + page, "query", query, "limit", "" + limit);
    }

    public void messagingList(APIClientEventHandler eventHandler) {
        call("/v1/messaging_list", null, eventHandler);
    }

    public void loadMoreMessages(long channelId, long messageId, int limit, APIClientEventHandler eventHandler) {
        call("/v1/load_more", null, eventHandler, "channel_id", "" + channelId, "message_id", "" + messageId, "limit", "" + limit);
    }

    public void messagingStart(String guestId, APIClientEventHandler eventHandler) {
        call("/v1/messaging_start", null, eventHandler, "guest_id", guestId);
    }

    public void messagingEnd(String channelUrl, APIClientEventHandler eventHandler) {
        call("/v1/messaging_end", null, eventHandler, "channel_url", channelUrl);
    }

    public void uploadFile(File file, APIClientEventHandler eventHandler) {
        // The name travels in the query and the file's bytes travel as the body.
        call("/v1/upload_file", file, eventHandler, "name", file.getName());
    }

    /**
     * Closes the calls in flight. Their handlers are not called.
     */
    public void cancelAll() {
        synchronized (mCalls) {
            // Disconnecting makes each worker's request fail, and clearing the set makes that
            // worker's remove return false, so its onEnd is skipped.
            for (Call call : mCalls) {
                call.cancel();
            }
            mCalls.clear();
        }
    }

    /**
     * POSTs the app id, the login key and the given name and value pairs as the query, with the
     * file's bytes, if any, as the body.
     */
    private void call(String path, final File file, final APIClientEventHandler eventHandler, String... params) {
        // The key is read here, when the call is made, not when its task runs.
        StringBuilder query = new StringBuilder("app_id=" + encode(mAppId) + "&session_key=" + encode(mSessionKey));
        // Params are name, value pairs, and a trailing name with no value is ignored, e.g. three
        // params add only the first pair; names are appended as given, and only values pass
        // through encode.
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        final String url = mHost + path + "?" + query;
        final Call call = new Call();
        // Registered before the task is queued, so a cancelAll that follows this call already sees
        // it.
        synchronized (mCalls) {
            mCalls.add(call);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread, even for a call that cancelAll has already removed.
                eventHandler.onStart();
                JsonElement response = null;
                Exception error = null;
                try {
                    // Any exception, including a non-2xx status or a reply that is not JSON,
                    // becomes the error passed to onEnd.
                    response = call.run(url, file);
                } catch (Exception e) {
                    error = e;
                }
                synchronized (mCalls) {
                    // False when cancelAll has cleared the set in the meantime, so a cancelled
                    // call ends without onEnd.
                    if (!mCalls.remove(call)) {
                        return;
                    }
                }
                eventHandler.onEnd(response, error);
            }
        });
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the checked exception is not expected here; a null
            // value becomes an empty one.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds one request's connection so that cancelAll can close it from another thread; both
     * fields are volatile for that reason.
     */
    private static class Call {
        private volatile HttpURLConnection mConnection;
        private volatile boolean mCancelled;

        JsonElement run(String url, File file) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the flag is checked. A concurrent cancel therefore either sees this
            // connection and disconnects it, or has already set the flag, so the check below
            // throws.
            mConnection = connection;
            if (mCancelled) {
                throw new IOException("Cancelled.");
            }
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                if (file != null) {
                    Files.copy(file.toPath(), out);
                }
                out.close();

                int status = connection.getResponseCode();
                // A status of 400 or above reads the error stream, which may be null, and read
                // turns null into an empty body; the text ends up in the exception, e.g. "HTTP
                // 404: ...".
                String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                // Any status outside 200 to 299 fails, including redirects.
                if (status / 100 != 2) {
                    throw new IOException("HTTP " + status + ": " + body);
                }
                return JsonParser.parseString(body);
            } finally {
                // Runs on success and on failure alike, so no connection is left open.
                connection.disconnect();
            }
        }

        void cancel() {
            // Set first so that a run that has not yet published its connection still stops at its
            // own check.
            mCancelled = true;
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until end of stream and decodes the whole reply at once, so a
            // multibyte UTF-8 character split across chunks stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        }
    }
}

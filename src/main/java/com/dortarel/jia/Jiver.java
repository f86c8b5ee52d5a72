/*
 * Wraps one chat client behind static calls: init creates a single JiverClient, and every other
 * static method forwards to it through getInstance, which throws until init has run. The client
 * signs in over an HTTP API, joins a channel, then opens a WebSocket that carries commands both
 * ways; incoming frames are parsed, turned into model objects and handed to one JiverEventHandler
 * on the Android main thread. login and join only store details and mark a fresh sign-in as
 * needed, so they must come before connect, which does the network work. Socket errors retry with
 * a growing delay, read receipts are batched by a timer, and older history is paged by message id.
 * A Unity mode swaps the listener for one that forwards each event as a JSON string to a named
 * Unity object.
 */
package com.dortarel.jia;

import android.os.Handler;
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
import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonArray;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonPrimitive;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class Jiver {
    /**
     * Only printed in the init log line.
     */
    public static String VERSION = "1.0.2";
    /**
     * Read at each log point, so changing it at any time turns the console trace on or off from
     * then on; the trace includes user ids, names and message text.
     */
    public static boolean LOG_DEBUG = false;
    
    /**
     * Both hosts are read from system properties once, when the class loads, so a property set
     * later has no effect; the second argument is the fallback.
     */
    private static String WS_HOST = System.getProperty("jiver.ws.host", "wss://chat.example:9010");
    private static String API_HOST = System.getProperty("jiver.api.host", "https://chat.example");

    /**
     * The single client holder, written only by init; sUnityResponder names the Unity object that
     * receives events and channel-list results.
     */
    private static Jiver sInstance;
    private static String sUnityResponder;

    /**
     * Every public static call goes through here, so calling anything before init prints a hint to
     * stderr and throws a RuntimeException.
     */
    private static Jiver getInstance() {
        if (Jiver.sInstance == null) {
            System.err.println("Jiver instance hasn't been initialized. Try Jiver.init().");
            throw new RuntimeException("Jiver instance hasn't been initialized.");
        }

        return Jiver.sInstance;
    }

    /**
     * Only the first call creates the instance; a later call with another appId is ignored and the
     * first client stays.
     */
    public static void init(String appId) {
        if (LOG_DEBUG) {
            System.out.println("JIVER Initializing... " + VERSION);
        }
        
        if (Jiver.sInstance == null) {
            Jiver.sInstance = new Jiver(appId);    
        }
    }

    /**
     * Needs init first, since getInstance throws otherwise. The client holds one handler, so this
     * replaces anything set through setEventHandler, and a later setEventHandler replaces this
     * one. Each event goes out as UnitySendMessage(responder, "_On…", payload), where the payload
     * is the model's toJson string, the error code as decimal text, or the loaded count as text.
     */
    public static void setUnityResponder(final String responder) {
        if (LOG_DEBUG) {
            System.out.println("JIVER Unity mode ON with responder '" + responder + "'");
        }

        Jiver.sUnityResponder = responder;
        Jiver.getInstance().getClient().setEventHandler(new JiverEventHandler() {
            @Override
            public void onConnect(Channel channel) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnConnect");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnConnect", channel.toJson());
            }

            @Override
            public void onError(int code) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnError");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnError", Integer.toString(code));
            }

            @Override
            public void onMessageReceived(Message message) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnMessageReceived");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnMessageReceived", message.toJson());
            }

            @Override
            public void onSystemMessageReceived(SystemMessage message) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnSystemMessageReceived");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnSystemMessageReceived", message.toJson());
            }

            @Override
            public void onBroadcastMessageReceived(BroadcastMessage message) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnBroadcastMessageReceived");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnBroadcastMessageReceived", message.toJson());
            }

            @Override
            public void onFileReceived(FileLink fileLink) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnFileReceived");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnFileReceived", fileLink.toJson());
            }

            @Override
            public void onMessagingStarted(MessagingChannel channel) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnMessagingStarted");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingStarted", channel.toJson());
            }

            @Override
            public void onMessagingEnded(MessagingChannel channel) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnMessagingEnded");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingEnded", channel.toJson());
            }

            @Override
            public void onReadReceived(ReadStatus status) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnReadReceived");
                }
                
                UnityPlayer.UnitySendMessage(responder, "_OnReadReceived", status.toJson());
            }

            // Typing start and end events are received but not forwarded to Unity.
            @Override
            public void onTypeStartReceived(TypeStatus status) {
            }

            @Override
            public void onTypeEndReceived(TypeStatus status) {
            }

            @Override
            public void onMessagesLoaded(int count) {
                if (LOG_DEBUG) {
                    System.out.println(responder + ": OnMessagesLoaded");
                }
                
                // Concatenating with an empty string turns the int into text, so 20 is sent as
                // "20"; "0" is sent when a page comes back empty.
                UnityPlayer.UnitySendMessage(responder, "_OnMessagesLoaded", "" + count);
            }
        });
    }

    /**
     * Only stores the user and flags that a fresh guest login is needed; nothing goes over the
     * network until connect.
     */
    public static void login(String userId, String userName) {
        if (LOG_DEBUG) {
            System.out.println("JIVER Login '" + userId + "', '" + userName + "'");
        }
        
        Jiver.getInstance().getClient().setLoginInfo(userId, userName);
    }

    /**
     * Likewise only stores the channel URL; the open socket keeps its channel, and the join with
     * this URL happens in the login chain on the next connect.
     */
    public static void join(String channelUrl) {
        if (LOG_DEBUG) {
            System.out.println("JIVER Join on '" + channelUrl + "'");
        }
        
        Jiver.getInstance().getClient().setChannelUrl(channelUrl);
    }

    /**
     * Returns whatever login stored, even if no sign-in has succeeded yet.
     */
    public static String getUserId() {
        return Jiver.getInstance().getClient().getUserId();
    }

    public static String getUserName() {
        return Jiver.getInstance().getClient().getUserName();
    }
    
    /**
     * The limit is read at each socket open, so a change applies from the next connect or
     * reconnect; the default is 50.
     */
    public static void setLastMessageLimit(int limit) {
        Jiver.getInstance().getClient().setLastMessageLimit(limit);
    }

    private JiverClient mJiverClient;

    /**
     * Protected and reached from init, which keeps a single instance.
     */
    protected Jiver(String appId) {
        mJiverClient = new JiverClient(appId);
    }

    private JiverClient getClient() {
        return mJiverClient;
    }

    /**
     * Replaces the Unity forwarding handler if one was set; passing null silences all events,
     * because every dispatch checks the handler for null first.
     */
    public static void setEventHandler(JiverEventHandler jiverEventHandler) {
        Jiver.getInstance().getClient().setEventHandler(jiverEventHandler);
    }

    /**
     * Throws IOException until a channel join has succeeded, since the channel is set only in the
     * login chain; after disconnect it still returns the last joined channel.
     */
    public static Channel getCurrentChannel() throws IOException {
        return Jiver.getInstance().getClient().getCurrentChannel();
    }
    
    /**
     * With a login pending this runs guest login, channel join and socket start in turn;
     * otherwise, after any earlier connect, it tears the old session down and reopens only the
     * socket.
     */
    public static void connect() {
        if (LOG_DEBUG) {
            System.out.println("JIVER Connect");
        }
        
        Jiver.getInstance().getClient().connect();
    }

    /**
     * Cancels pending API calls, closes the socket, stops both timers and clears paging state.
     */
    public static void disconnect() {
        if (LOG_DEBUG) {
            System.out.println("JIVER Disconnect");
        }
        
        Jiver.getInstance().getClient().disconnect();
    }

    /**
     * Sends with an empty data string; like every outgoing command it is dropped without notice
     * when no channel is joined or no socket exists.
     */
    public static void send(String message) {
        if (LOG_DEBUG) {
            System.out.println("JIVER Send '" + message + "'");
        }
        
        Jiver.getInstance().getClient().cmdMessage(message, "");
    }
    
    /**
     * The data string travels next to the text in the same message command.
     */
    public static void sendWithData(String message, String data) {
        if (LOG_DEBUG) {
            System.out.println("JIVER Send with data '" + message + "' " + data.length());
        }
        
        Jiver.getInstance().getClient().cmdMessage(message, data);
    }

    /**
     * Does not send at once: it sets a flag and starts a short timer, so several calls in quick
     * succession produce a single read command.
     */
    public static void markAsRead() {
        if (LOG_DEBUG) {
            System.out.println("JIVER MarkAsRead");
        }
        
        Jiver.getInstance().getClient().markAsRead();
    }

    public static void typeStart() {
        if (LOG_DEBUG) {
            System.out.println("JIVER TypeStart");
        }
        
        Jiver.getInstance().getClient().cmdTypeStart();
    }

    public static void typeEnd() {
        if (LOG_DEBUG) {
            System.out.println("JIVER TypeEnd");
        }
        
        Jiver.getInstance().getClient().cmdTypeEnd();
    }
    
    /**
     * Ignored while a load is in flight, after the server has returned an empty page, or before a
     * channel is joined. Loaded entries arrive through the same listener calls as live frames,
     * followed by onMessagesLoaded.
     */
    public static void loadMoreMessages(int limit) {
        if (LOG_DEBUG) {
            System.out.println("JIVER LoadMore");
        }
        
        Jiver.getInstance().getClient().loadMoreMessages(limit);
    }
    
    /**
     * Posts a message for an already uploaded file to the joined channel; uploadFile is what
     * produces the FileInfo this takes.
     */
    public static void sendFile(FileInfo fileInfo) {
        Jiver.getInstance().getClient().cmdFile(fileInfo);
    }

    /**
     * Only uploads; nothing is posted to the channel until the FileInfo given to the handler is
     * passed to sendFile.
     */
    public static void uploadFile(File file, String type, int size, String customField, JiverFileUploadEventHandler handler) {
        Jiver.getInstance().getClient().uploadFile(file, type, size, customField, handler);
    }

    /**
     * The result comes back through onMessagingStarted, or onError(14000) on failure.
     */
    public static void startMessaging(String userId) {
        if (LOG_DEBUG) {
            System.out.println("JIVER startMessaging with '" + userId + "'");
        }
        
        Jiver.getInstance().getClient().startMessaging(userId);
    }
    
    /**
     * The result comes back through onMessagingEnded, or onError(14100) on failure.
     */
    public static void endMessaging(String channelUrl) {
        if (LOG_DEBUG) {
            System.out.println("JIVER endMessaging with '" + channelUrl + "'");
        }
        
        Jiver.getInstance().getClient().endMessaging(channelUrl);
    }

    public static MessagingChannelListQuery queryMessagingChannelList() {
        return new MessagingChannelListQuery(Jiver.getInstance().getClient());
    }

    public static ChannelListQuery queryChannelList() {
        return new ChannelListQuery(Jiver.getInstance().getClient());
    }
    
    /**
     * setQuery's result is returned directly, so the keyword filter is already set on the query
     * handed back.
     */
    public static ChannelListQuery queryChannelList(String keyword) {
        return new ChannelListQuery(Jiver.getInstance().getClient()).setQuery(keyword);
    }
    
    /**
     * Asks for up to 9999 channels in one next call. Each channel's toJson string is wrapped as a
     * JSON string primitive, so Unity receives an array of strings that each hold channel JSON,
     * such as ["{...}","{...}"]. Failure goes to _OnError with code 13000. The responder name
     * comes from the static field, so setUnityResponder must have run first.
     */
    public static void queryChannelListForUnity() {
        ChannelListQuery query = new ChannelListQuery(Jiver.getInstance().getClient());
        query.setLimit(9999);
        query.next(new ChannelListQuery.ChannelListQueryResult() {
            @Override
            public void onResult(Collection<Channel> queryResult) {
                if (LOG_DEBUG) {
                    System.out.println(sUnityResponder + ": QueryChannelList");
                }
                
                JsonArray channels = new JsonArray();
                for (Channel channel : queryResult) {
                    channels.add(new JsonPrimitive(channel.toJson()));
                }

                UnityPlayer.UnitySendMessage(Jiver.sUnityResponder, "_OnQueryChannelList", new Gson().toJson(channels));
            }

            @Override
            public void onError(Exception e) {
                if (LOG_DEBUG) {
                    System.out.println(sUnityResponder + ": QueryChannelList - OnError");
                }
                
                UnityPlayer.UnitySendMessage(Jiver.sUnityResponder, "_OnError", Integer.toString(13000));
            }
        });
    }

    /**
     * Holds one user's session: the API client for HTTP calls, the current WebSocket client, the
     * joined channel, paging state and two timers, all driven by the outer class's static calls
     * and by the network callbacks below.
     */
    protected static class JiverClient {

        // INFO
        private String mUserId;
        private String mUserName;
        /**
         * True at start and after any change to the user or channel; cleared only once a channel
         * join succeeds, and connect uses it to choose between the full login chain and a
         * socket-only start.
         */
        private boolean mLoginRequired;
        
        // STATUS
        private long mLastMessageMills;
        /**
         * Arrival time of the newest socket frame, sent in each join; 0 until a frame arrives and
         * again after disconnect.
         */
        private int mLastMessageLimit = 50;
        /**
         * Lowest msg_id seen since the last disconnect; starting at Long.MAX_VALUE means the first
         * id always lowers it, and loadMoreMessages sends it as the paging point.
         */
        private long mMinMessageId = Long.MAX_VALUE;
        /**
         * mLoadingMessages blocks overlapping loads; mNoMoreMessages is set by an empty page.
         * disconnect clears both.
         */
        private boolean mLoadingMessages;
        private boolean mNoMoreMessages;
        
        /**
         * Milliseconds before the next retry; raised by 1000 on each socket start up to 30000 and
         * set back to 3000 whenever a socket opens.
         */
        private int reconnectDelay = 3000;
        /**
         * False until the first connect; once true, the next connect tears the old session down
         * first. disconnect sets it back to false.
         */
        private boolean disconnectBeforeConnect;
        /**
         * Set by each markAsRead and cleared when the timer sends the read command.
         */
        private boolean mMarkAsReadRequested;

        private String mAppId;
        private String mUserKey;
        private String mChannelUrl;
        private Channel mChannel;
        private APIClient mAPIClient;
        private WSClient mWSClient;
        private JiverEventHandler mJiverEventHandler;
        private CountDownTimer mReconnectTimer;
        private CountDownTimer mMarkAsReadTimer;
        
        /**
         * Bound to the main looper, so every listener callback runs on Android's main thread.
         */
        private final Handler mUIThreadHandler;

        /**
         * The API client is made once here, while a fresh WebSocket client is made on each socket
         * start.
         */
        protected JiverClient(String appId) {
            this.mAppId = appId;
            this.mAPIClient = new APIClient(API_HOST, mAppId);
            this.mLoginRequired = true;
            this.mUIThreadHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Posts rather than runs, so a callback runs later even when the caller is already on the
         * main thread.
         */
        public void runOnUIThread(Runnable runnable) {
            mUIThreadHandler.post(runnable);
        }

        public void setEventHandler(JiverEventHandler eventHandler) {
            mJiverEventHandler = eventHandler;
        }

        public void setLastMessageLimit(int limit) {
            mLastMessageLimit = limit;
        }

        public void setChannelUrl(String channelUrl) {
            mChannelUrl = channelUrl;
            mLoginRequired = true;
        }
        
        public void setLoginInfo(String userId, String userName) {
            mUserId = userId;
            mUserName = userName;
            mLoginRequired = true;
        }
        
        public String getUserId() {
            return this.mUserId;
        }
        
        public String getUserName() {
            return this.mUserName;
        }

        public Channel getCurrentChannel() throws IOException {
            if (this.mChannel == null) {
                throw new IOException("Not connected.");
            }

            return mChannel;
        }

        public void channelList(int page, String query, int limit, APIClient.APIClientEventHandler eventHandler) {
            mAPIClient.channelList(page, query, limit, eventHandler);
        }

        public void messagingList(APIClient.APIClientEventHandler eventHandler) {
            mAPIClient.messagingList(eventHandler);
        }
        
        // guestLogin() -> channelJoin() -> startWSClient()
        public void login() {
            // The guest login reply must hold a "key" field; that key is sent in the socket login
            // on every open, reconnects included. A failure here reports onError(10000) and ends
            // the chain.
            mAPIClient.guestLogin(mUserId, mUserName, new APIClient.APIClientEventHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd(JsonElement response, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                        System.err.println("Fail to login: " + e.getMessage());
                        if (mJiverEventHandler != null) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mJiverEventHandler.onError(10000);
                                }
                            });
                        }
                    } else {
                        mUserKey = response.getAsJsonObject().get("key").getAsString();
                        // Uses the URL stored by join; a failed channel join reports
                        // onError(11000).
                        mAPIClient.channelJoin(mChannelUrl, new APIClient.APIClientEventHandler() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onEnd(JsonElement response, Exception e) {
                                if (e != null) {
                                    e.printStackTrace();
                                    System.err.println("Fail to get channel info: " + e.getMessage());
                                    if (mJiverEventHandler != null) {
                                        runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mJiverEventHandler.onError(11000);
                                            }
                                        });
                                    }
                                } else {
                                    mChannel = Channel.build(response);
                                    // A reply that doesn't build into a channel fails like an
                                    // error reply.
                                    if (mChannel == null) {
                                        onEnd(null, new IOException("No channel in the reply."));
                                        return;
                                    }
                                    // Cleared only here, so the connect below takes the
                                    // socket-only branch. Because the first connect already set
                                    // disconnectBeforeConnect, this second connect runs disconnect
                                    // first, cancelling API calls and resetting the paging fields
                                    // before the socket opens.
                                    mLoginRequired = false;
                                    connect(); // -> startWSClient()
                                }
                            }
                        });
                    }
                }
            });
        }
        
        private void connect() {
            // The first connect finds the flag false and skips this; every later connect,
            // including the one at the end of the login chain, calls disconnect first. disconnect
            // clears the flag and the next line sets it again.
            if (disconnectBeforeConnect) {
                disconnect();
            }
            disconnectBeforeConnect = true;
            
            if (mLoginRequired) {
                login(); // -> channelJoin() -> startWSClient()
            } else {
                startWSClient(false);
            }
        }
        
        /**
         * Only one reconnect timer exists at a time; a call while one is pending is logged and
         * dropped, so repeated socket errors don't stack retries. The delay is the value
         * reconnectDelay held when the error arrived.
         */
        private void reconnect(int delay) {
            if (mReconnectTimer == null) {
                // Counts down delay ms with a tick every 1000 ms; the ticks only log.
                mReconnectTimer = new CountDownTimer(delay, 1000);
                mReconnectTimer.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
                    @Override
                    public void onTick(int millisUntilFinished, int tickCount) {
                        if (LOG_DEBUG) {
                            System.out.println("ReconnectTimer Tick. " + (millisUntilFinished - tickCount));
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (LOG_DEBUG) {
                            System.out.println("ReconnectTimer end. Try to reconnect...");
                        }
                        // Cleared before restarting so an error on the new socket can schedule
                        // another retry. Passing true skips onConnect, since the listener already
                        // saw one for this session.
                        mReconnectTimer = null;
                        
                        startWSClient(true);
                    }

                    @Override
                    public void onStart() {
                        if (LOG_DEBUG) {
                            System.out.println("ReconnectTimer start.");
                        }
                    }

                    @Override
                    public void onStop() {
                        // disconnect stops the timer, and clearing the field here lets a later
                        // error create a new one.
                        mReconnectTimer = null;
                        if (LOG_DEBUG) {
                            System.out.println("ReconnectTimer stop.");
                        }
                    }
                });
                mReconnectTimer.start();
            } else {
                if (LOG_DEBUG) {
                    System.out.println("Reconnecting to Jiver in progress.");
                }
            }
        }

        /**
         * trace is true for live socket frames and false for entries from a history page. Any
         * frame carrying msg_id, whatever its command, can lower mMinMessageId.
         */
        private void messageReceived(String rawString, boolean trace) {
            if (LOG_DEBUG) {
                System.out.println(rawString);
            }

            Command cmd = Command.parse(rawString);

            // The default decides how a frame without msg_id affects paging: a live frame defaults
            // to Long.MAX_VALUE and leaves the minimum alone, while a history entry defaults to 0
            // and drops it to 0.
            long msgId = trace ? Long.MAX_VALUE : 0;
            
            if (cmd.getJsonElement().isJsonObject() && cmd.getJsonElement().getAsJsonObject().has("msg_id")) {
                msgId = cmd.getJsonElement().getAsJsonObject().get("msg_id").getAsLong();
            }

            // Starting from Long.MAX_VALUE, frames with ids 120, 140 and 95 leave the minimum at
            // 95, which the next loadMoreMessages sends.
            if (msgId < mMinMessageId) {
                mMinMessageId = msgId;
            }
            
            // MESG
            if (cmd.getCommand().equals("MESG")) {
                final Message msg = Message.build(cmd.getJsonElement(), trace);
                if (msg != null && mJiverEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mJiverEventHandler.onMessageReceived(msg);
                        }
                    });
                }
            }
            // SYSM
            else if (cmd.getCommand().equals("SYSM")) {
                final SystemMessage msg = SystemMessage.build(cmd.getJsonElement(), trace);
                if (msg != null && mJiverEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mJiverEventHandler.onSystemMessageReceived(msg);
                        }
                    });
                }
            }
            // FILE
            else if (cmd.getCommand().equals("FILE")) {
                final FileLink fileLink = FileLink.build(cmd.getJsonElement(), trace);
                if (fileLink != null && mJiverEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mJiverEventHandler.onFileReceived(fileLink);
                        }
                    });
                }
            }
            // BRDM
            else if (cmd.getCommand().equals("BRDM")) {
                final BroadcastMessage msg = BroadcastMessage.build(cmd.getJsonElement(), trace);
                if (msg != null && mJiverEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mJiverEventHandler.onBroadcastMessageReceived(msg);
                        }
                    });
                }
            }
            // READ
            else if (cmd.getCommand().equals("READ")) {
                // Read and typing models are built without the trace flag.
                final ReadStatus msg = ReadStatus.build(cmd.getJsonElement());
                if (msg != null && mJiverEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mJiverEventHandler.onReadReceived(msg);
                        }
                    });
                }
            }
            // TPST, TPEN
            else if (cmd.getCommand().equals("TPST") || cmd.getCommand().equals("TPEN")) {
                // The command name is copied into a final local so the posted Runnable can pick
                // the matching callback.
                final String command = cmd.getCommand();
                final TypeStatus msg = TypeStatus.build(cmd.getJsonElement());
                if (msg != null && mJiverEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (command.equals("TPST")) {
                                mJiverEventHandler.onTypeStartReceived(msg);
                            } else {
                                mJiverEventHandler.onTypeEndReceived(msg);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Each start raises the delay before the socket exists, so a first attempt that fails
         * before opening retries after 4000 ms, then 5000, 6000 and so on, capped at 30000.
         */
        private void startWSClient(boolean reconnected) {
            reconnectDelay = Math.min(reconnectDelay+1000, 30000);
            
            // A new socket client is made on each start, so handlers attached to an earlier socket
            // are not reused.
            mWSClient = new WSClient(WS_HOST);
            mWSClient.setEventHandler(new WSClient.WSClientEventHandler() {
                @Override
                public void onOpen() {
                    if (LOG_DEBUG) {
                        System.out.println("WS connected.");
                    }
                    
                    // Sent in this order on every open: login with the key from guest login, then
                    // join with the channel id, the arrival time of the newest frame and the
                    // message limit.
                    mWSClient.send(Command.bLogin(mUserKey));
                    mWSClient.send(Command.bJoin(mChannel.getId(), mLastMessageMills, mLastMessageLimit));
                    
                    // onConnect fires only on an open started by connect, not after a timer-driven
                    // reconnect.
                    if (!reconnected && mJiverEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mJiverEventHandler.onConnect(mChannel);
                            }
                        });
                    }
                    // A successful open resets the delay to its starting value. The first retry
                    // after a drop therefore waits 3000 ms.
                    reconnectDelay = 3000;
                }

                @Override
                public void onMessage(String rawString) {
                    // Stamped before parsing, so any frame, even one that builds no model, moves
                    // the time forward.
                    mLastMessageMills = System.currentTimeMillis();
                    messageReceived(rawString, true);
                }

                // Closing only logs; retries are started by onError alone.
                @Override
                public void onClose() {
                    if (LOG_DEBUG) {
                        System.out.println("WS closed.");
                    }
                }

                @Override
                public void onError() {
                    if (LOG_DEBUG) {
                        System.out.println("WS error.");
                    }
                    reconnect(reconnectDelay);
                }
            });
            mWSClient.connect();
        }
        
        /**
         * Each step checks for null, so this also runs when nothing was started. The user, key,
         * channel and login flag survive, which lets a later connect skip the login chain.
         */
        private void disconnect() {
            
            // api
            if (mAPIClient != null) {
                mAPIClient.cancelAll();
            }
            
            // ws
            if (mWSClient != null) {
                mWSClient.disconnect();
                mWSClient = null;
            }

            // reconnect timer
            if (mReconnectTimer != null) {
                // The timer's onStop handler clears mReconnectTimer, so the next error can
                // schedule a fresh retry.
                mReconnectTimer.stop();
            }
            
            // mark as read timer
            if (mMarkAsReadTimer != null) {
                mMarkAsReadTimer.stop();
            }

            // reset
            disconnectBeforeConnect = false;
            // Paging restarts: the next join sends time 0 and the next history request starts from
            // Long.MAX_VALUE unless new frames lower it.
            mLastMessageMills = 0;
            mMinMessageId = Long.MAX_VALUE;
            mNoMoreMessages = false;
            mLoadingMessages = false;
        }

        private void cmdMessage(String message, String data) {
            if (mChannel != null) {
                send(Command.bMessage(mChannel.getId(), message, data));
            }
        }
        
        /**
         * Three calls within a second start one timer (1000 ms, 100 ms ticks) and set the flag
         * three times; on timeout the flag is seen once, cleared, and one read command goes out.
         */
        private void markAsRead() {
            mMarkAsReadRequested = true;
            
            if (mMarkAsReadTimer == null) {
                mMarkAsReadTimer = new CountDownTimer(1000, 100, true);
                mMarkAsReadTimer.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
                    @Override
                    public void onTick(int millisUntilFinished, int tickCount) {
                    }

                    @Override
                    public void onTimeout() {
                        if (mMarkAsReadRequested) {
                            mMarkAsReadRequested = false;
                            cmdRead();
                        }
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onStop() {
                        // Clearing the field lets the next markAsRead start a new timer.
                        mMarkAsReadTimer = null;
                    }
                });
                mMarkAsReadTimer.start();
            }
        }

        private void cmdRead() {
            if (mChannel != null) {
                // The read time is the device clock when the timer fires, not when markAsRead was
                // called.
                send(Command.bRead(mChannel.getId(), System.currentTimeMillis()));
            }
        }

        private void cmdTypeStart() {
            if (mChannel != null) {
                send(Command.bTypeStart(mChannel.getId(), System.currentTimeMillis()));
            }
        }

        private void cmdTypeEnd() {
            if (mChannel != null) {
                send(Command.bTypeEnd(mChannel.getId(), System.currentTimeMillis()));
            }
        }

        private void loadMoreMessages(int limit) {
            // Each guard makes the call a no-op: no channel yet, a load already in flight, the
            // last page came back empty, or no API client.
            if (mChannel == null || mLoadingMessages || mNoMoreMessages || mAPIClient == null) {
                return;
            }
            
            mLoadingMessages = true;
            mAPIClient.loadMoreMessages(mChannel.getId(), mMinMessageId, limit, new APIClient.APIClientEventHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onEnd(JsonElement response, Exception e) {
                    // Cleared before checking for an error, so a failed load can be retried at
                    // once.
                    mLoadingMessages = false;

                    if (e != null) {
                        e.printStackTrace();
                        System.err.println("Fail to load more: " + e.getMessage());

                        if (mJiverEventHandler != null) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mJiverEventHandler.onError(15000);
                                }
                            });
                        }
                    } else {
                        // The reply's "messages" array holds raw frame strings, each parsed like a
                        // socket frame with trace false, so their msg_ids move the paging point
                        // for the next page.
                        final JsonArray messages = response.getAsJsonObject().get("messages").getAsJsonArray();
                        for (JsonElement rawString : messages) {
                            messageReceived(rawString.getAsString(), false);
                        }

                        // An empty page stops further loads until disconnect resets the flag;
                        // onMessagesLoaded still fires, with 0.
                        if (messages.size() <= 0) {
                            mNoMoreMessages = true;
                        }

                        if (mJiverEventHandler != null) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mJiverEventHandler.onMessagesLoaded(messages.size());
                                }
                            });
                        }
                    }
                }
            });
        }

        private void cmdFile(FileInfo fileInfo) {
            if (mChannel != null) {
                send(Command.bFile(mChannel.getId(), fileInfo));
            }
        }

        /**
         * Commands are dropped when no socket client exists, such as before connect or after
         * disconnect.
         */
        private void send(Command command) {
            if (mWSClient != null) {
                mWSClient.send(command);
            }
        }

        /**
         * Needs no joined channel, only the API client; the reply is built into a MessagingChannel
         * for the listener.
         */
        private void endMessaging(String channelUrl) {
            if (mAPIClient != null) {
                mAPIClient.messagingEnd(channelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd(JsonElement response, Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to end messaging: " + e.getMessage());
                            if (mJiverEventHandler != null) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mJiverEventHandler.onError(14100);
                                    }
                                });
                            }
                        } else {
                            final MessagingChannel session = MessagingChannel.build(response);
                            // A reply that doesn't build into a channel fails like an error reply.
                            if (session == null) {
                                onEnd(null, new IOException("No messaging channel in the reply."));
                            } else if (mJiverEventHandler != null) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mJiverEventHandler.onMessagingEnded(session);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        /**
         * Like endMessaging, this uses only the API client, so it works without a joined channel.
         */
        private void startMessaging(String guestId) {
            if (mAPIClient != null) {
                mAPIClient.messagingStart(guestId, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd(JsonElement response, Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to start messaging: " + e.getMessage());
                            if (mJiverEventHandler != null) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mJiverEventHandler.onError(14000);
                                    }
                                });
                            }
                        } else {
                            final MessagingChannel session = MessagingChannel.build(response);
                            // A reply that doesn't build into a channel fails like an error reply.
                            if (session == null) {
                                onEnd(null, new IOException("No messaging channel in the reply."));
                            } else if (mJiverEventHandler != null) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mJiverEventHandler.onMessagingStarted(session);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        /**
         * The parameters are final so the posted Runnables can use them. The reply's "url" is
         * combined with the caller's type, size and custom field and with the file's name from
         * File.getName, so only the name, not the path, goes into the FileInfo.
         */
        private void uploadFile(final File file, final String type, final int size, final String customField, final JiverFileUploadEventHandler handler) {
            if (mAPIClient != null) {
                mAPIClient.uploadFile(file, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onEnd(final JsonElement response, final Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to upload: " + e.getMessage());
                            if (handler != null) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the handler gets a null FileInfo and the
                                        // exception; on success it gets the FileInfo and a null
                                        // exception.
                                        handler.onUpload(null, e);
                                    }
                                });
                            }
                        } else {
                            final String url = response.getAsJsonObject().get("url").getAsString();
                            if (handler != null) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onUpload(FileInfo.build(url, file.getName(), type, size, customField), null);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }
}

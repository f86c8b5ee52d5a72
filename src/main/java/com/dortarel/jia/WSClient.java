/*
 * connect replaces mSocket with a new library client and opens it. Each callback of that client
 * reaches the handler only while the client is still the current socket and has not failed, so a
 * socket left behind by disconnect or a later connect stays silent. An abnormal close is turned
 * into onError, after which mFailed silences that socket. send writes through whichever socket is
 * current.
 */
package com.dortarel.jia;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The chat socket (ws:// or wss://). A socket that fails, or that the other end drops without a
 * close, reports onError; a socket closed on purpose, by either end, reports onClose.
 */
public class WSClient {
    public interface WSClientEventHandler {
        void onOpen();

        void onMessage(String rawString);

        void onClose();

        void onError();
    }

    private final String mHost;
    private WSClientEventHandler mEventHandler;
    /**
     * Volatile because the library calls back on its own threads, which read it in reports().
     */
    private volatile WebSocketClient mSocket;

    public WSClient(String host) {
        mHost = host;
    }

    public void setEventHandler(WSClientEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void connect() {
        mSocket = new WebSocketClient(URI.create(mHost)) {
            // Set when the first error is reported, so a socket reports at most one onError and
            // nothing after it.
            private boolean mFailed;

            private boolean reports() {
                return mSocket == this && !mFailed;
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                if (reports()) {
                    mEventHandler.onOpen();
                }
            }

            @Override
            public void onMessage(String message) {
                if (reports()) {
                    mEventHandler.onMessage(message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The abnormal-close code means the connection dropped without a close frame, and
                // it becomes an error; any other code reports onClose, but only for the current
                // socket.
                if (code == CloseFrame.ABNORMAL_CLOSE) {
                    onError(null);
                } else if (reports()) {
                    mEventHandler.onClose();
                }
            }

            @Override
            public void onError(Exception ex) {
                if (reports()) {
                    mFailed = true;
                    mEventHandler.onError();
                }
            }
        };
        mSocket.connect();
    }

    /**
     * Closes the socket. It reports nothing more after this.
     */
    public void disconnect() {
        WebSocketClient socket = mSocket;
        // Cleared before closing, so this socket's own close callback fails reports() and stays
        // quiet.
        mSocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Frames sent while the socket is not open are dropped.
     */
    public void send(Command command) {
        WebSocketClient socket = mSocket;
        // isOpen is also false while the socket is still connecting, so a frame sent before onOpen
        // is lost.
        if (socket != null && socket.isOpen()) {
            socket.send(command.encode());
        }
    }
}

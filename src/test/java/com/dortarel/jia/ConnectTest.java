/*
 * Tests Jiver's connect path end to end: the error before init, a normal login, join and connect,
 * the error codes for a refused login and an unknown channel, and reconnecting after the server
 * drops the socket.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.junit.Test;

import java.io.IOException;

public class ConnectTest extends ChatTestCase {
    @Test
    public void callsBeforeInitThrow() throws Exception {
        // Clears the singleton mid-test; init is called again at the end so the teardown's
        // disconnect has an instance to work on.
        dropJiver();
        RuntimeException e = assertThrows(RuntimeException.class, () -> Jiver.login("ann", "Ann"));
        assertEquals("Jiver instance hasn't been initialized.", e.getMessage());
        Jiver.init("app");
    }

    @Test
    public void connectLogsInJoinsAndOpensTheSocket() throws Exception {
        // With no channel joined yet, getCurrentChannel throws IOException.
        assertThrows(IOException.class, Jiver::getCurrentChannel);
        connect("ann", "app.lobby");

        assertEquals("app.lobby", Jiver.getCurrentChannel().getUrl());
        assertEquals("ann", Jiver.getUserId());
        assertEquals("ann name", Jiver.getUserName());
        awaitEvent("system ann name joined");
    }

    @Test
    public void refusedLoginAndJoinGiveTheirErrors() throws Exception {
        Jiver.setEventHandler(new Recorder());
        // The back end refuses an empty user id at login; the test expects this as error 10000,
        // and an unknown channel URL as 11000.
        Jiver.login("", "nobody");
        Jiver.join("app.lobby");
        Jiver.connect();
        awaitEvent("error 10000");

        Jiver.login("ann", "Ann");
        Jiver.join("app.nowhere");
        Jiver.connect();
        awaitEvent("error 11000");
        // A failed join leaves no current channel.
        assertThrows(IOException.class, Jiver::getCurrentChannel);
    }

    @Test
    public void droppedSocketReconnectsWithoutSecondConnect() throws Exception {
        connect("bea", "app.music");
        awaitEvent("system bea name joined");

        // Closes every server-side connection abnormally, as a dropped network would, without any
        // call on Jiver.
        for (WebSocket socket : backEnd.getConnections()) {
            socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
        // A second join message from the same user shows Jiver rejoined on its own, while the
        // single connect event shows onConnect is not repeated.
        await("the join after the reconnect", () -> count("system bea name joined") == 2);
        assertEquals(1, count("connect app.music"));

        Jiver.disconnect();
        // After disconnect the back end must see the socket gone, so no reconnect follows.
        await("the socket to close", () -> backEnd.getConnections().isEmpty());
    }
}

/*
 * Tests Jiver's responder mode: once setUnityResponder is set, events go out as UnitySendMessage
 * calls, which here appear as lines on standard output. The test swaps System.out for a buffer and
 * waits until the buffer holds the expected call.
 */
package com.dortarel.jia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class UnityTest extends ChatTestCase {
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    @Before
    public void captureUnityPlayer() {
        // Autoflush, so each printed line reaches the buffer as soon as it is written.
        System.setOut(new PrintStream(unity, true));
        // Runs after the base setup has called init, since JUnit runs a superclass's @Before
        // methods first; the base teardown clears the responder through reflection.
        Jiver.setUnityResponder("ChatResponder");
    }

    @After
    public void restoreOut() {
        // Restores the real output so later test classes print normally.
        System.setOut(out);
    }

    private void awaitUnity(String call) throws InterruptedException {
        // Matches the responder name, the method name and the start of its JSON payload.
        await(call, () -> unity.toString().contains("UnitySendMessage ChatResponder " + call));
    }

    @Test
    public void eventsGoToTheResponder() throws Exception {
        Jiver.login("quin", "quin name");
        Jiver.join("app.lobby");
        Jiver.connect();
        // id 1 because app.lobby is the first room the back end creates.
        awaitUnity("_OnConnect {\"id\":1,\"channel_url\":\"app.lobby\"");
        awaitUnity("_OnSystemMessageReceived {\"message\":\"quin name joined\"");
        Jiver.send("to unity");
        awaitUnity("_OnMessageReceived {\"message\":\"to unity\"");
        backEnd.broadcastMessage("unity news");
        awaitUnity("_OnBroadcastMessageReceived {\"message\":\"unity news\"");
    }

    @Test
    public void channelListForUnityGivesTheListOrError13000() throws Exception {
        // Before any login the back end refuses the list.
        Jiver.queryChannelListForUnity();
        // The refusal reaches the responder as _OnError followed by the bare code.
        awaitUnity("_OnError 13000");

        Jiver.login("ray", "ray name");
        Jiver.join("app.lobby");
        Jiver.connect();
        awaitUnity("_OnConnect");
        Jiver.queryChannelListForUnity();
        // The list arrives as a JSON array of strings, each holding one channel's JSON, hence the
        // escaped quotes.
        awaitUnity("_OnQueryChannelList [\"{\\\"id\\\":1,\\\"channel_url\\\":\\\"app.lobby\\\"");
    }
}

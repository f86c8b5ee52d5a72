/*
 * Checks Command's framing without a back end: a frame is a four-letter command joined to its
 * JSON, parse splits the two, and each builder encodes a frame that parses back.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortarel.jia.model.FileInfo;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

import org.junit.Test;

public class CommandTest {
    @Test
    public void parseSplitsTheCommandFromItsJson() {
        Command cmd = Command.parse("MESG{\"message\":\"hi\",\"msg_id\":7}");
        assertEquals("MESG", cmd.getCommand());
        assertEquals(7, cmd.getJsonElement().getAsJsonObject().get("msg_id").getAsLong());

        // A body that is not valid JSON still yields the command, with a JSON null element instead
        // of an exception.
        Command bad = Command.parse("SYSM{not json");
        assertEquals("SYSM", bad.getCommand());
        assertTrue(bad.getJsonElement().isJsonNull());
    }

    @Test
    public void buildersEncodeFramesThatParseBack() {
        // Round trip for bJoin(4, 1234, 50): the arguments land in channel_id, last_message_ts and
        // limit, in that order.
        JsonObject join = Command.parse(Command.bJoin(4, 1234, 50).encode()).getJsonElement().getAsJsonObject();
        assertEquals(4, join.get("channel_id").getAsLong());
        assertEquals(1234, join.get("last_message_ts").getAsLong());
        assertEquals(50, join.get("limit").getAsInt());

        Command message = Command.parse(Command.bMessage(4, "hi", "{\"x\":1}").encode());
        assertEquals("MESG", message.getCommand());
        // The extra data travels as a JSON string inside the frame, not as a nested object.
        assertEquals("{\"x\":1}", message.getJsonElement().getAsJsonObject().get("data").getAsString());

        JsonObject file = Command.bFile(4, FileInfo.build("http://h/f", "f.txt", "text/plain", 3, "c")).getJsonElement().getAsJsonObject();
        // Compared as text, so the builder's field order is part of what is tested.
        assertEquals("{\"channel_id\":4,\"url\":\"http://h/f\",\"name\":\"f.txt\",\"type\":\"text/plain\",\"size\":3,\"custom\":\"c\"}", file.toString());

        // Exact encodings: command and JSON with no separator and no spaces.
        assertEquals("LOGI{\"key\":\"k\"}", Command.bLogin("k").encode());
        assertEquals("READ{\"channel_id\":4,\"ts\":9}", Command.bRead(4, 9).encode());
        assertEquals("TPST{\"channel_id\":4,\"ts\":9}", Command.bTypeStart(4, 9).encode());
        assertEquals("TPEN{\"channel_id\":4,\"ts\":9}", Command.bTypeEnd(4, 9).encode());
    }
}

/*
 * Tests the model classes' build methods on hand-written JSON: a valid object builds the model and
 * exposes its fields, and JSON missing a required part makes build return null.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.TypeStatus;
import com.dortarel.jia.shadow.com.google.gson.JsonParser;

import org.junit.Test;

public class ModelTest {
    /**
     * A user object in the shape the back end sends, reused as the sender and as channel members.
     */
    private static final String USER = "{\"id\":1,\"name\":\"Ann\",\"image\":\"\",\"guest_id\":\"ann\"}";

    @Test
    public void statusesKeepTheirJsonAndRefuseBadOnes() {
        String read = "{\"channel_id\":4,\"ts\":9,\"user\":" + USER + "}";
        // toJson returns the same text as was parsed, field order included, for both status types.
        assertEquals(read, ReadStatus.build(JsonParser.parseString(read)).toJson());
        assertEquals(read, TypeStatus.build(JsonParser.parseString(read)).toJson());
        // JSON without channel_id and user, or an array instead of an object, builds no status.
        assertNull(ReadStatus.build(JsonParser.parseString("{\"ts\":9}")));
        assertNull(TypeStatus.build(JsonParser.parseString("[]")));
    }

    @Test
    public void fileLinkCarriesTheFileInfo() {
        String file = "{\"url\":\"http://h/f\",\"type\":\"text/plain\",\"size\":3,\"custom\":\"c\",\"ts\":9,"
                + "\"is_op_msg\":false,\"is_guest_msg\":true,\"user\":" + USER + "}";
        FileLink link = FileLink.build(JsonParser.parseString(file), false);
        // The JSON has no name, and the test expects the name File.
        assertEquals("File", link.getFileInfo().getName());
        assertEquals("http://h/f", link.getFileInfo().getUrl());
        assertEquals(3, link.getFileInfo().getSize());
        assertEquals("c", link.getFileInfo().getCustomField());
        assertEquals("ann", link.getSenderId());
        // Without size the file link is not built.
        assertNull(FileLink.build(JsonParser.parseString(file.replace("\"size\":3,", "")), true));
    }

    @Test
    public void messagingChannelMatchesReadTimesToMembers() {
        String channel = "{\"id\":5,\"channel_url\":\"messaging.5\",\"name\":\"n\",\"cover_img_url\":\"\",\"member_count\":2}";
        String json = "{\"channel\":" + channel + ",\"members\":[" + USER + "," + USER.replace("ann", "bob") + "],"
                + "\"read_status\":[0,42],\"unread_message_count\":3}";
        MessagingChannel messaging = MessagingChannel.build(JsonParser.parseString(json));
        // read_status is matched to members by position: [0,42] gives ann 0 and bob 42.
        assertEquals(42, messaging.getLastReadMillis("bob"));
        assertEquals(3, messaging.getUnreadMessageCount());
        // A read_status shorter than the member list, or a channel without cover_img_url, makes
        // build return null.
        assertNull(MessagingChannel.build(JsonParser.parseString(json.replace("[0,42]", "[0]"))));
        assertNull(MessagingChannel.build(JsonParser.parseString(json.replace("\"cover_img_url\":\"\",", ""))));
    }
}

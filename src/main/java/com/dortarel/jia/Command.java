/*
 * Outgoing frames come from the b* factories, which put the channel id under "channel_id" with the
 * other fields beside it. encode writes the command followed by the JSON as Gson serialises it.
 * Incoming text goes through parse, which splits off the first four characters as the command. An
 * instance holds only this pair of command and JSON.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.FileInfo;
import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonNull;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;
import com.dortarel.jia.shadow.com.google.gson.JsonParser;

/**
 * One socket frame: a four-letter command followed by its JSON, e.g. MESG{"message":"hi"}.
 */
public class Command {
    private String command;
    private JsonElement jsonElement;

    protected Command(String command, JsonElement jsonElement) {
        this.command = command;
        this.jsonElement = jsonElement;
    }

    /**
     * A frame whose payload is not JSON keeps its command with a JSON null, so that callers can
     * still read both.
     */
    public static Command parse(String raw) {
        // A frame shorter than four characters keeps all of it as its command and parses an empty
        // payload; e.g. MESG{"a":1} gives MESG and the object {"a":1}.
        String command = raw.length() < 4 ? raw : raw.substring(0, 4);
        JsonElement jsonElement;
        try {
            jsonElement = JsonParser.parseString(raw.length() < 4 ? "" : raw.substring(4));
        } catch (Exception e) {
            jsonElement = JsonNull.INSTANCE;
        }
        return new Command(command, jsonElement);
    }

    public static Command bLogin(String key) {
        JsonObject json = new JsonObject();
        json.addProperty("key", key);
        return new Command("LOGI", json);
    }

    /**
     * The last message time goes in milliseconds under "last_message_ts", with the limit beside
     * it.
     */
    public static Command bJoin(long channelId, long lastMessageMillis, int limit) {
        JsonObject json = channelJson(channelId);
        json.addProperty("last_message_ts", lastMessageMillis);
        json.addProperty("limit", limit);
        return new Command("JOIN", json);
    }

    public static Command bMessage(long channelId, String message, String data) {
        JsonObject json = channelJson(channelId);
        json.addProperty("message", message);
        json.addProperty("data", data);
        return new Command("MESG", json);
    }

    public static Command bRead(long channelId, long ts) {
        return timed("READ", channelId, ts);
    }

    public static Command bTypeStart(long channelId, long ts) {
        return timed("TPST", channelId, ts);
    }

    public static Command bTypeEnd(long channelId, long ts) {
        return timed("TPEN", channelId, ts);
    }

    /**
     * Copies all five FileInfo values into the frame; size goes as a number.
     */
    public static Command bFile(long channelId, FileInfo fileInfo) {
        JsonObject json = channelJson(channelId);
        json.addProperty("url", fileInfo.getUrl());
        json.addProperty("name", fileInfo.getName());
        json.addProperty("type", fileInfo.getType());
        json.addProperty("size", fileInfo.getSize());
        json.addProperty("custom", fileInfo.getCustomField());
        return new Command("FILE", json);
    }

    private static JsonObject channelJson(long channelId) {
        JsonObject json = new JsonObject();
        json.addProperty("channel_id", channelId);
        return json;
    }

    /**
     * READ, TPST and TPEN share this shape: the channel id plus a "ts" time.
     */
    private static Command timed(String command, long channelId, long ts) {
        JsonObject json = channelJson(channelId);
        json.addProperty("ts", ts);
        return new Command(command, json);
    }

    public String getCommand() {
        return command;
    }

    public JsonElement getJsonElement() {
        return jsonElement;
    }

    /**
     * The frame as it goes over the socket.
     */
    public String encode() {
        // E.g. a LOGI frame with key k encodes as LOGI{"key":"k"}; a parsed frame whose payload
        // failed encodes as its command followed by null.
        return command + new Gson().toJson(jsonElement);
    }
}

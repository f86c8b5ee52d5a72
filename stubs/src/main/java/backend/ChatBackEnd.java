// Stand-in for the chat back end, which can't be had here: a small working replacement that keeps
// users, channels, messages, read times and uploaded files in memory. Its HTTP side (the JDK's
// server) answers the calls that APIClient makes; its socket (Java-WebSocket's server) takes the
// frames that Command builds. Each line typed on its standard input goes to every connected client
// as a broadcast. It listens on the loopback address only.
//
// Usage: ChatBackEnd [httpPort [wsPort [channelUrl ...]]]   (defaults: 8080 8081 app.lobby)
package backend;

import com.dortarel.jia.shadow.com.google.gson.JsonArray;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;
import com.dortarel.jia.shadow.com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

public class ChatBackEnd extends WebSocketServer {
    private static class User {
        long id;
        String guestId;
        String name;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("image", "");
            json.addProperty("guest_id", guestId);
            return json;
        }
    }

    private static class Stored {
        long msgId;
        long ts;
        User sender;
        String raw;
    }

    private static class Room {
        long id;
        String url;
        String name;
        boolean messaging;
        final List<User> members = new ArrayList<>();
        final List<Stored> frames = new ArrayList<>();
        final Map<User, Long> readTimes = new HashMap<>();

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("channel_url", url);
            json.addProperty("name", name);
            json.addProperty("cover_img_url", "");
            json.addProperty("member_count", members.size());
            return json;
        }
    }

    /** Who a socket is, once its LOGI frame is taken, and the channel its JOIN named. */
    private static class Session {
        final User user;
        Room room;

        Session(User user) {
            this.user = user;
        }
    }

    /** A call or frame that the back end refuses, with the HTTP status to answer. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final Map<String, User> usersByGuestId = new HashMap<>();
    private final Map<String, User> usersByKey = new HashMap<>();
    private final Map<String, Room> roomsByUrl = new LinkedHashMap<>();
    private final Map<Long, Room> roomsById = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private long lastId;

    public ChatBackEnd(int httpPort, int wsPort, String... channelUrls) throws IOException {
        super(new InetSocketAddress("127.0.0.1", wsPort));
        setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        for (String url : channelUrls) {
            addRoom(url, url.substring(url.indexOf('.') + 1), false);
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        String[] channels = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new String[] {"app.lobby"};
        ChatBackEnd backEnd = new ChatBackEnd(httpPort, wsPort, channels);
        backEnd.start();
        System.out.println("Chat back end: HTTP on http://127.0.0.1:" + httpPort + ", socket on ws://127.0.0.1:" + wsPort
                + ", channels " + String.join(" ", channels) + ". Type a line to broadcast it.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            backEnd.broadcastMessage(line);
        }
    }

    /** Returns once both sides listen. */
    @Override
    public void start() {
        http.start();
        super.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() throws InterruptedException {
        http.stop(0);
        super.stop();
    }

    /** Sends the text to every connected client as a BRDM frame. */
    public void broadcastMessage(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        json.addProperty("ts", System.currentTimeMillis());
        broadcast("BRDM" + json);
    }

    private Room addRoom(String url, String name, boolean messaging) {
        Room room = new Room();
        room.id = ++lastId;
        room.url = url;
        room.name = name;
        room.messaging = messaging;
        roomsByUrl.put(url, room);
        roomsById.put(room.id, room);
        return room;
    }

    /*******************
     * HTTP *
     *******************/
    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/files/") && files.containsKey(path.split("/")[2])) {
                    reply = files.get(path.split("/")[2]);
                    type = "application/octet-stream";
                } else {
                    reply = call(path, params, body, exchange.getRequestHeaders().getFirst("Host")).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Refused e) {
            status = e.status;
            JsonObject json = new JsonObject();
            json.addProperty("error", e.getMessage());
            reply = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            reply = ("{\"error\":\"Bad call.\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String required(Map<String, String> params, String name) throws Refused {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refused(400, "Missing " + name + ".");
        }
        return value;
    }

    private JsonElement call(String path, Map<String, String> params, byte[] body, String host) throws Refused {
        required(params, "app_id");
        if (path.equals("/v1/guest_login")) {
            String guestId = required(params, "guest_id");
            User user = usersByGuestId.get(guestId);
            if (user == null) {
                user = new User();
                user.id = ++lastId;
                user.guestId = guestId;
                usersByGuestId.put(guestId, user);
            }
            user.name = params.getOrDefault("nickname", guestId);
            String key = UUID.randomUUID().toString();
            usersByKey.put(key, user);
            JsonObject json = new JsonObject();
            json.addProperty("key", key);
            json.add("user", user.toJson());
            return json;
        }

        User user = usersByKey.get(params.get("session_key"));
        if (user == null) {
            throw new Refused(401, "Log in first.");
        }
        switch (path) {
            case "/v1/channel_join": {
                Room room = roomsByUrl.get(required(params, "channel_url"));
                if (room == null || room.messaging && !room.members.contains(user)) {
                    throw new Refused(404, "No such channel.");
                }
                if (!room.members.contains(user)) {
                    room.members.add(user);
                }
                return room.toJson();
            }
            case "/v1/channel_list": {
                int page = Integer.parseInt(required(params, "page"));
                int limit = Integer.parseInt(required(params, "limit"));
                String keyword = params.getOrDefault("query", "");
                JsonArray channels = new JsonArray();
                int index = 0;
                for (Room room : roomsByUrl.values()) {
                    if (!room.messaging && (room.name.contains(keyword) || room.url.contains(keyword))
                            && index++ >= (page - 1) * limit && channels.size() < limit) {
                        channels.add(room.toJson());
                    }
                }
                JsonObject json = new JsonObject();
                json.add("channels", channels);
                return json;
            }
            case "/v1/messaging_list": {
                JsonArray channels = new JsonArray();
                for (Room room : roomsByUrl.values()) {
                    if (room.messaging && room.members.contains(user)) {
                        channels.add(messagingJson(room, user));
                    }
                }
                JsonObject json = new JsonObject();
                json.add("channels", channels);
                return json;
            }
            case "/v1/load_more": {
                Room room = roomsById.get(Long.parseLong(required(params, "channel_id")));
                if (room == null || !room.members.contains(user)) {
                    throw new Refused(404, "No such channel.");
                }
                long before = Long.parseLong(required(params, "message_id"));
                JsonArray messages = new JsonArray();
                for (String raw : newest(room, stored -> stored.msgId < before, Integer.parseInt(required(params, "limit")))) {
                    messages.add(raw);
                }
                JsonObject json = new JsonObject();
                json.add("messages", messages);
                return json;
            }
            case "/v1/messaging_start": {
                User other = usersByGuestId.get(required(params, "guest_id"));
                if (other == null || other == user) {
                    throw new Refused(404, "No such user.");
                }
                Room room = null;
                for (Room candidate : roomsByUrl.values()) {
                    if (candidate.messaging && candidate.name.equals(pairName(user, other))) {
                        room = candidate;
                    }
                }
                if (room == null) {
                    room = addRoom("messaging." + (lastId + 1), pairName(user, other), true);
                }
                for (User member : new User[] {user, other}) {
                    if (!room.members.contains(member)) {
                        room.members.add(member);
                    }
                }
                return messagingJson(room, user);
            }
            case "/v1/messaging_end": {
                Room room = roomsByUrl.get(required(params, "channel_url"));
                if (room == null || !room.messaging || !room.members.remove(user)) {
                    throw new Refused(404, "No such channel.");
                }
                return messagingJson(room, user);
            }
            case "/v1/upload_file": {
                String id = UUID.randomUUID().toString();
                files.put(id, body);
                JsonObject json = new JsonObject();
                json.addProperty("url", "http://" + host + "/files/" + id + "/" + URLEncoder.encode(required(params, "name"), StandardCharsets.UTF_8));
                return json;
            }
            default:
                throw new Refused(404, "No such call.");
        }
    }

    /** The newest stored frames that the filter keeps, at most limit, oldest first. */
    private static List<String> newest(Room room, Predicate<Stored> keep, int limit) {
        List<String> kept = new ArrayList<>();
        for (Stored stored : room.frames) {
            if (keep.test(stored)) {
                kept.add(stored.raw);
            }
        }
        return kept.subList(Math.max(0, kept.size() - limit), kept.size());
    }

    /** The two users' guest ids in order, which names their one-to-one channel. */
    private static String pairName(User a, User b) {
        return a.guestId.compareTo(b.guestId) < 0 ? a.guestId + " & " + b.guestId : b.guestId + " & " + a.guestId;
    }

    private static JsonObject messagingJson(Room room, User user) {
        JsonArray members = new JsonArray();
        JsonArray readStatus = new JsonArray();
        for (User member : room.members) {
            members.add(member.toJson());
            readStatus.add(room.readTimes.getOrDefault(member, 0L));
        }
        long readTime = room.readTimes.getOrDefault(user, 0L);
        int unread = 0;
        for (Stored stored : room.frames) {
            if (stored.sender != user && stored.ts > readTime) {
                unread++;
            }
        }
        JsonObject json = new JsonObject();
        json.add("channel", room.toJson());
        json.add("members", members);
        json.add("read_status", readStatus);
        json.addProperty("unread_message_count", unread);
        return json;
    }

    /*******************
     * Socket *
     *******************/
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String raw) {
        try {
            frame(conn, raw);
        } catch (Refused | RuntimeException e) {
            conn.close(CloseFrame.POLICY_VALIDATION, e instanceof Refused ? e.getMessage() : "Bad frame.");
        }
    }

    private void frame(WebSocket conn, String raw) throws Refused {
        String command = raw.substring(0, 4);
        JsonObject json = JsonParser.parseString(raw.substring(4)).getAsJsonObject();
        Session session = conn.getAttachment();
        if (command.equals("LOGI")) {
            User user = usersByKey.get(json.get("key").getAsString());
            if (user == null) {
                throw new Refused(401, "Log in first.");
            }
            conn.setAttachment(new Session(user));
            return;
        }
        if (session == null) {
            throw new Refused(401, "Log in first.");
        }
        Room room = roomsById.get(json.get("channel_id").getAsLong());
        if (room == null || !room.members.contains(session.user) || !command.equals("JOIN") && room != session.room) {
            throw new Refused(403, "Join the channel first.");
        }
        long now = System.currentTimeMillis();
        switch (command) {
            case "JOIN": {
                session.room = room;
                long since = json.get("last_message_ts").getAsLong();
                for (String frame : newest(room, stored -> stored.ts > since, json.get("limit").getAsInt())) {
                    conn.send(frame);
                }
                JsonObject joined = new JsonObject();
                joined.addProperty("message", session.user.name + " joined");
                joined.addProperty("ts", now);
                toRoom(room, null, "SYSM" + joined);
                break;
            }
            case "MESG":
            case "FILE": {
                JsonObject message = new JsonObject();
                for (String field : command.equals("MESG") ? new String[] {"message"} : new String[] {"url", "name", "type", "size", "custom"}) {
                    message.add(field, json.get(field).getAsJsonPrimitive());
                }
                if (command.equals("MESG")) {
                    message.addProperty("data", json.has("data") ? json.get("data").getAsString() : "");
                }
                Stored stored = new Stored();
                stored.msgId = ++lastId;
                stored.ts = now;
                stored.sender = session.user;
                message.addProperty("channel_id", room.id);
                message.addProperty("msg_id", stored.msgId);
                message.addProperty("ts", now);
                message.add("user", session.user.toJson());
                message.addProperty("is_op_msg", false);
                message.addProperty("is_guest_msg", true);
                stored.raw = command + message;
                room.frames.add(stored);
                toRoom(room, null, stored.raw);
                break;
            }
            case "READ":
            case "TPST":
            case "TPEN": {
                long ts = json.get("ts").getAsLong();
                if (command.equals("READ")) {
                    room.readTimes.put(session.user, ts);
                }
                JsonObject status = new JsonObject();
                status.addProperty("channel_id", room.id);
                status.addProperty("ts", ts);
                status.add("user", session.user.toJson());
                toRoom(room, conn, command + status);
                break;
            }
            default:
                throw new Refused(400, "No such command.");
        }
    }

    /** Sends the frame to every socket in the room but the one left out, if any. */
    private void toRoom(Room room, WebSocket leftOut, String frame) {
        for (WebSocket other : getConnections()) {
            Session session = other.getAttachment();
            if (other != leftOut && session != null && session.room == room) {
                other.send(frame);
            }
        }
    }
}

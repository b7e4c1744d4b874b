/*
 * Backend replacement: messages and calls. Direct-message threads, conversations, sending in
 * the three encodings the app uses (form, Volley multipart, Apache multipart), call sessions and
 * their status, each pushed to the other user through the outbox.
 */
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Http.Failure;
import server.Http.Request;
import server.Http.Response;
import server.State.User;

/**
 * Handles direct messages and calls against the shared State.STATE. Each handler first
 * authenticates through Accounts.auth. send and call tell the other user by pushing a map of
 * strings through Outbox, and respond does the same whenever the other user is still found. send
 * returns the stored message again when the same sender repeats a device_message_id. When the two
 * users are not matched and have no earlier thread, sending the first message costs a
 * DIRECT_MESSAGING use through Discovery. call stores a session keyed by session_id with one token
 * for each side. respond lets either side of that session set its status.
 */
final class Messaging {

    private static final State S = State.STATE;

    private static boolean matched(User a, User b) {
        return S.matches.containsKey(State.pairKey(a.id, b.id));
    }

    private static boolean between(State.Message m, long a, long b) {
        return (m.senderId == a && m.recipientId == b) || (m.senderId == b && m.recipientId == a);
    }

    private static JSONObject json(Request r, State.Message m) throws JSONException {
        return new JSONObject()
                .put("id", String.valueOf(m.id))
                .put("device_message_id", m.deviceMessageId)
                .put("sender_id", String.valueOf(m.senderId))
                .put("recipient_id", String.valueOf(m.recipientId))
                .put("message_body", "TEXT".equals(m.type) ? m.body : State.fileUrl(r.baseUrl, m.body))
                .put("type", m.type)
                .put("meta", m.meta)
                .put("status", 1)
                .put("created_at", State.format(m.createdAt))
                .put("updated_at", State.format(m.createdAt));
    }

    // GET /fcm/users: users I have a conversation with but no match, latest first
    static Response threads(Request r) throws JSONException {
        User me = Accounts.auth(r);
        Map<Long, Instant> latest = new LinkedHashMap<>();
        for (State.Message m : S.messages) {
            long otherId = m.senderId == me.id ? m.recipientId : m.recipientId == me.id ? m.senderId : -1;
            if (otherId >= 0) latest.put(otherId, m.createdAt);
        }
        List<Long> order = new ArrayList<>(latest.keySet());
        order.sort((a, b) -> latest.get(b).compareTo(latest.get(a)));
        JSONArray data = new JSONArray();
        for (long id : order) {
            User other = S.users.get(id);
            if (other == null || !other.active || matched(me, other)) continue;
            data.put(Discovery.matchItem(r, other, latest.get(id)));
        }
        return Http.data(200, data);
    }

    // GET /fcm/message/{id}?page=N: the conversation, newest first
    static Response conversation(Request r, String id) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(id);
        if (other == null) throw new Failure(404, "no such user");
        List<JSONObject> all = new ArrayList<>();
        for (int i = S.messages.size() - 1; i >= 0; i--) {
            if (between(S.messages.get(i), me.id, other.id)) all.add(json(r, S.messages.get(i)));
        }
        return Http.json(200, Discovery.page(r, all));
    }

    // POST /fcm/users/message: recipient_id, message (text, or a file part), type, device_message_id, meta
    static Response send(Request r) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(r.require("recipient_id"));
        if (other == null || other == me) throw new Failure(404, "no such recipient");
        String deviceId = r.param("device_message_id");
        if (deviceId != null) {
            for (State.Message m : S.messages) {
                if (m.senderId == me.id && deviceId.equals(m.deviceMessageId)) return Http.data(200, json(r, m));
            }
        }
        String type = r.param("type") == null ? "TEXT" : r.param("type").trim().toUpperCase();
        if (!type.matches("TEXT|VOICE|FILE")) throw new Failure(400, "type must be TEXT, VOICE or FILE");
        Http.Part file = r.files.get("message");
        if (!"TEXT".equals(type) && file == null) throw new Failure(400, "the file part message is required");
        String body = file == null ? r.require("message") : null;
        if (!matched(me, other)) {
            boolean threadExists = false;
            for (State.Message m : S.messages) threadExists |= between(m, me.id, other.id);
            if (!threadExists) Discovery.consume(me, "DIRECT_MESSAGING");
        }
        State.Message m = new State.Message();
        m.id = S.newId();
        m.deviceMessageId = deviceId == null ? "" : deviceId;
        m.senderId = me.id;
        m.recipientId = other.id;
        m.type = file == null ? "TEXT" : "TEXT".equals(type) ? "FILE" : type;
        m.body = file == null ? body : S.storeFile(file);
        m.meta = r.param("meta") == null ? "" : r.param("meta");
        m.createdAt = State.now();
        S.messages.add(m);

        JSONObject sent = json(r, m);
        Map<String, String> push = new HashMap<>();
        push.put("type", "message");
        push.put("message_id", sent.getString("id"));
        push.put("device_message_id", m.deviceMessageId);
        push.put("sender_id", String.valueOf(me.id));
        push.put("sender_name", me.displayName);
        push.put("sender_photo", S.mainImage(r.baseUrl, me));
        push.put("message", sent.getString("message_body"));
        push.put("message_type", m.type);
        push.put("meta", m.meta);
        push.put("created_at", sent.getString("created_at"));
        Outbox.push(other, push);
        return Http.data(201, sent);
    }

    // POST /calls: recipient_user_id, type
    static Response call(Request r) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(r.require("recipient_user_id"));
        if (other == null || other == me) throw new Failure(404, "no such recipient");
        State.Call c = new State.Call();
        c.id = S.newId();
        c.sessionId = "session-" + State.randomHex(12);
        c.callerToken = "token-" + State.randomHex(16);
        c.calleeToken = "token-" + State.randomHex(16);
        c.type = r.param("type") == null ? "VIDEO_CALL" : r.param("type").trim();
        c.status = "REQUESTED";
        c.creatorId = me.id;
        c.recipientId = other.id;
        c.createdAt = State.now();
        c.updatedAt = c.createdAt;
        S.calls.put(c.sessionId, c);

        Map<String, String> push = new HashMap<>();
        push.put("type", "call");
        push.put("call_id", String.valueOf(c.id));
        push.put("session_id", c.sessionId);
        push.put("token", c.calleeToken);
        push.put("call_type", c.type);
        push.put("creator_id", String.valueOf(me.id));
        push.put("creator_name", me.displayName);
        push.put("creator_photo", S.mainImage(r.baseUrl, me));
        push.put("recipient_id", String.valueOf(other.id));
        push.put("status", c.status);
        push.put("date", State.format(c.createdAt));
        Outbox.push(other, push);
        return Http.data(201, new JSONObject().put("call_id", String.valueOf(c.id)).put("session_id", c.sessionId)
                .put("token", c.callerToken).put("type", c.type).put("status", c.status));
    }

    // POST /calls/respond: status, session_id, recipient_user_id, type
    static Response respond(Request r) throws JSONException {
        User me = Accounts.auth(r);
        String status = r.require("status").toUpperCase();
        if (!status.matches("ACCEPTED|REJECTED|CANCELLED|HANG_UP")) {
            throw new Failure(400, "status must be ACCEPTED, REJECTED, CANCELLED or HANG_UP");
        }
        State.Call c = S.calls.get(r.require("session_id"));
        if (c == null || (c.creatorId != me.id && c.recipientId != me.id)) throw new Failure(404, "no such call");
        c.status = status;
        c.updatedAt = State.now();
        User other = S.users.get(c.creatorId == me.id ? c.recipientId : c.creatorId);
        if (other != null) {
            Map<String, String> push = new HashMap<>();
            push.put("type", "call_status");
            push.put("call_id", String.valueOf(c.id));
            push.put("status", status);
            push.put("session_id", c.sessionId);
            push.put("call_type", c.type);
            push.put("sender_id", String.valueOf(me.id));
            Outbox.push(other, push);
        }
        return Http.data(200, new JSONObject().put("call_id", String.valueOf(c.id)).put("session_id", c.sessionId)
                .put("status", c.status).put("type", c.type).put("creator_id", String.valueOf(c.creatorId))
                .put("recipient_id", String.valueOf(c.recipientId)).put("updated_at", State.format(c.updatedAt)));
    }
}

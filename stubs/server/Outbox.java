/*
 * Backend replacement: the outbox. What the real service would e-mail, text or push through FCM
 * is written here instead: printed to stdout, appended as one JSON line to target/outbox.log
 * (relative to the working directory; the system property server.outbox names another file),
 * and listed over HTTP at GET /outbox?to=...&kind=... as a JSON array, oldest first.
 * Entry kinds: "email" and "sms" (with "code" when they carry one) and "push" (with the FCM
 * token in "to" and the FCM data message in "data").
 */
package server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Outbox {

    private static final List<JSONObject> ENTRIES = new ArrayList<>();

    static void email(String to, String subject, String text, String code) throws JSONException {
        add(new JSONObject().put("kind", "email").put("to", to).put("subject", subject)
                .put("text", text).put("code", code));
    }

    static void sms(String to, String text, String code) throws JSONException {
        add(new JSONObject().put("kind", "sms").put("to", to).put("text", text).put("code", code));
    }

    /** A data message to the user's FCM token; dropped (and said so) when the user has none. */
    static void push(State.User user, Map<String, String> data) throws JSONException {
        if (user.fcmToken == null || user.fcmToken.isEmpty()) {
            System.out.println("[outbox] no FCM token for user " + user.id + ", push not sent: " + new JSONObject(data));
            return;
        }
        add(new JSONObject().put("kind", "push").put("to", user.fcmToken)
                .put("user_id", String.valueOf(user.id)).put("data", new JSONObject(data)));
    }

    private static void add(JSONObject entry) throws JSONException {
        entry.put("id", ENTRIES.size() + 1).put("time", State.format(State.now()));
        ENTRIES.add(entry);
        String line = entry.toString();
        System.out.println("[outbox] " + line);
        File file = new File(System.getProperty("server.outbox", "target/outbox.log"));
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            System.out.println("[outbox] cannot write " + file + ": " + e.getMessage());
        }
    }

    /** GET /outbox: all entries, or those whose "to" and "kind" equal the given filters. */
    static Http.Response list(Http.Request r) throws JSONException {
        String to = r.param("to"), kind = r.param("kind");
        JSONArray out = new JSONArray();
        for (JSONObject e : ENTRIES) {
            if (to != null && !to.equals(e.optString("to"))) continue;
            if (kind != null && !kind.equals(e.optString("kind"))) continue;
            out.put(e);
        }
        Http.Response response = new Http.Response();
        response.body = out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return response;
    }
}

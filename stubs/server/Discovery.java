/*
 * Backend replacement: discovery and plans. The swipe deck, one profile, swipes, matches,
 * rewinds, boosts, reports, feature quotas per label (reset when valid_until passes) and the
 * subscriptions that raise them.
 */
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Http.Failure;
import server.Http.Request;
import server.Http.Response;
import server.State.User;

final class Discovery {

    private static final State S = State.STATE;
    private static final int PER_PAGE = 20;
    private static final long DAY = 24 * 3600, BOOST_SECONDS = 30 * 60, PLAN_SECONDS = 30 * DAY;

    static final String[] COUNTED = {"LIKE", "SUPER_LIKE", "DIRECT_MESSAGING", "REWIND_SWIPE", "BOOST_PROFILE"};
    static final String[] FLAGS = {"TURN_OFF_AD", "PRIVACY_SHOW_AGE", "PRIVACY_SHOW_DISTANCE", "CUSTOM_LOCATION"};
    /** Uses per day of the counted labels, free and on a plan; -1 is unlimited. */
    private static final int[] FREE = {50, 3, 3, 3, 1};
    private static final int[] PAID = {-1, 10, -1, -1, 3};

    // ---- features ----

    static boolean paid(User u) {
        return u.planUntil != null && State.now().isBefore(u.planUntil);
    }

    private static int limit(User u, String label) {
        for (int i = 0; i < COUNTED.length; i++) {
            if (COUNTED[i].equals(label)) return paid(u) ? PAID[i] : FREE[i];
        }
        throw new IllegalArgumentException(label);
    }

    /** The label's window, started afresh once its valid_until has passed. */
    private static State.Usage usage(User u, String label) {
        State.Usage usage = u.usage.get(label);
        if (usage == null) {
            usage = new State.Usage();
            u.usage.put(label, usage);
        }
        Instant now = State.now();
        if (usage.windowEnd == null || !now.isBefore(usage.windowEnd)) {
            usage.consumed = 0;
            usage.windowEnd = now.plusSeconds(DAY);
        }
        return usage;
    }

    static int remaining(User u, String label) {
        int limit = limit(u, label);
        return limit < 0 ? Integer.MAX_VALUE : Math.max(0, limit - usage(u, label).consumed);
    }

    /** Counts one use; 403 with the feature map when none is left. */
    static void consume(User u, String label) throws JSONException {
        if (remaining(u, label) <= 0) {
            throw new Failure(403, new JSONObject().put("message", label + " limit reached")
                    .put("data", new JSONObject().put("feature", features(u))));
        }
        usage(u, label).consumed++;
    }

    static JSONObject features(User u) throws JSONException {
        JSONObject all = new JSONObject();
        for (String label : COUNTED) {
            int limit = limit(u, label);
            State.Usage usage = usage(u, label);
            all.put(label, new JSONObject()
                    .put("canUse", remaining(u, label) > 0)
                    .put("value", limit < 0 ? "unlimited" : String.valueOf(limit))
                    .put("remaining", limit < 0 ? "unlimited" : String.valueOf(remaining(u, label)))
                    .put("consumed", String.valueOf(usage.consumed))
                    .put("valid_until", State.format(usage.windowEnd)));
        }
        for (String label : FLAGS) {
            all.put(label, new JSONObject()
                    .put("canUse", paid(u))
                    .put("value", paid(u) ? "1" : "0")
                    .put("remaining", paid(u) ? "1" : "0")
                    .put("consumed", "0")
                    .put("valid_until", paid(u) ? State.format(u.planUntil) : ""));
        }
        return all;
    }

    // GET /feature
    static Response getFeature(Request r) throws JSONException {
        User u = Accounts.auth(r);
        return Http.data(200, new JSONObject()
                .put("plan", paid(u) ? u.planProductId : "FREE")
                .put("plan_valid_until", paid(u) ? State.format(u.planUntil) : "")
                .put("feature", features(u)));
    }

    // POST /subscription: type=ANDROID_PLAYSTORE, receipt=<Play purchase JSON>; only a purchase
    // that Play reports paid starts a plan
    static Response subscribe(Request r) throws JSONException {
        User u = Accounts.auth(r);
        if (!"ANDROID_PLAYSTORE".equals(r.require("type"))) throw new Failure(400, "type must be ANDROID_PLAYSTORE");
        String productId, key;
        try {
            JSONObject receipt = new JSONObject(r.require("receipt"));
            productId = receipt.getString("productId");
            key = receipt.getString("purchaseToken");
        } catch (Exception e) {
            throw new Failure(400, "receipt must be the purchase JSON with a productId and a purchaseToken");
        }
        if (!S.paidPurchases.contains(key)) throw new Failure(402, "the purchase could not be verified");
        int status = 200;
        if (S.receipts.add(key)) {
            Instant from = paid(u) ? u.planUntil : State.now();
            u.planProductId = productId;
            u.planUntil = from.plusSeconds(PLAN_SECONDS);
            status = 201;
        }
        return Http.data(status, new JSONObject().put("product_id", u.planProductId)
                .put("valid_until", State.format(u.planUntil)).put("feature", features(u)));
    }

    // GET /subscription/canSubscribeToOtherPlan
    static Response canSubscribe(Request r) throws JSONException {
        User u = Accounts.auth(r);
        return Http.json(200, new JSONObject().put("message", !paid(u)));
    }

    // ---- the deck ----

    /** My report of other, or null. */
    private static State.Report report(User me, User other) {
        for (State.Report report : S.reports) {
            if (report.reporterId == me.id && report.reportedId == other.id) return report;
        }
        return null;
    }

    /** Whether other belongs in my deck: complete, wanted gender and age, near enough, not swiped. */
    private static boolean fits(User me, User other) {
        if (other == me || !other.active || !State.missingSteps(other).isEmpty()) return false;
        String dateWith = me.settings.dateWith;
        if (!"BO".equals(dateWith) && !dateWith.equals(other.gender)) return false;
        int age = State.age(other.dob);
        if (age < me.settings.minAge || age > me.settings.maxAge) return false;
        if (!S.swipeOf(me.id, other.id).isEmpty() || report(me, other) != null) return false;
        if (me.location != null) {
            return other.location != null && State.miles(me.location, other.location) <= me.settings.searchDistance;
        }
        return true;
    }

    private static boolean boosted(User u) {
        return u.boostedUntil != null && State.now().isBefore(u.boostedUntil);
    }

    /** A deck item; the list keys plus the ones a full profile shows. */
    static JSONObject item(Request r, User me, User other) throws JSONException {
        boolean hideAge = other.settings.showAge == 0 && paid(other);
        boolean hideDistance = other.settings.showDistance == 0 && paid(other);
        String distance = "";
        if (!hideDistance && me.location != null && other.location != null) {
            distance = String.format(Locale.US, "%.1f", State.miles(me.location, other.location));
        }
        return new JSONObject()
                .put("user_id", String.valueOf(other.id))
                .put("display_name", other.displayName)
                .put("user_gender", State.longGender(other.gender))
                .put("user_age", hideAge || State.age(other.dob) < 0 ? "" : String.valueOf(State.age(other.dob)))
                .put("location_distance", distance)
                .put("image_path", S.mainImage(r.baseUrl, other))
                .put("swipe_type", S.swipeOf(other.id, me.id));
    }

    // GET /swipe/getUser?page=N: page 1 fixes the order of the deck, later pages slice it
    static Response getUsers(Request r) throws JSONException {
        User me = Accounts.auth(r);
        JSONArray data = deckPage(r, me, page(r));
        return Http.json(200, new JSONObject().put("data", data).put("meta", me.lastMeta));
    }

    private static JSONArray deckPage(Request r, User me, int page) throws JSONException {
        if (page == 1 || me.deck.isEmpty()) {
            List<User> candidates = new ArrayList<>();
            for (User other : S.users.values()) if (fits(me, other)) candidates.add(other);
            candidates.sort(Comparator.comparing((User o) -> !boosted(o))
                    .thenComparingDouble(o -> me.location == null || o.location == null ? 0 : State.miles(me.location, o.location))
                    .thenComparingLong(o -> o.id));
            me.deck = new ArrayList<>();
            for (User c : candidates) me.deck.add(c.id);
        }
        JSONArray data = new JSONArray();
        me.lastPage = new ArrayList<>();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(page * PER_PAGE, me.deck.size()); i++) {
            User other = S.users.get(me.deck.get(i));
            if (other != null && fits(me, other)) {
                data.put(item(r, me, other));
                me.lastPage.add(other.id);
            }
        }
        me.lastMeta = meta(r.baseUrl + BackendServer.PREFIX + "/swipe/getUser", me.deck.size(), data.length(), page);
        return data;
    }

    // GET /swipe/getUser/{id}
    static Response getUser(Request r, String id) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(id);
        if (other == null) throw new Failure(404, "no such user");
        JSONObject data = item(r, me, other)
                .put("user_about_me", other.aboutMe)
                .put("user_work", other.work)
                .put("user_school", other.school)
                .put("sounds", State.fileUrl(r.baseUrl, other.sound));
        return Http.data(200, data.put("images", Accounts.images(r, other)));
    }

    // GET /boostProfile: boosted users of the page last served, with that page's meta
    static Response getBoosted(Request r) throws JSONException {
        User me = Accounts.auth(r);
        if (me.lastMeta == null) deckPage(r, me, 1);
        JSONArray data = new JSONArray();
        for (long id : me.lastPage) {
            User other = S.users.get(id);
            if (other != null && boosted(other) && fits(me, other)) data.put(item(r, me, other));
        }
        return Http.json(200, new JSONObject().put("data", data).put("meta", me.lastMeta));
    }

    // POST /boostProfile
    static Response boost(Request r) throws JSONException {
        User me = Accounts.auth(r);
        consume(me, "BOOST_PROFILE");
        Instant from = boosted(me) ? me.boostedUntil : State.now();
        me.boostedUntil = from.plusSeconds(BOOST_SECONDS);
        return Http.data(200, new JSONObject().put("status", "BOOSTED")
                .put("boosted_until", State.format(me.boostedUntil)).put("feature", features(me)));
    }

    // ---- swipes and matches ----

    // POST /swipe/rightLeft: swipe_type=LIKE|NOPE|SUPER_LIKE, user_id
    static Response swipe(Request r) throws JSONException {
        User me = Accounts.auth(r);
        String type = r.require("swipe_type");
        if (!type.matches("LIKE|NOPE|SUPER_LIKE")) throw new Failure(400, "swipe_type must be LIKE, NOPE or SUPER_LIKE");
        User other = S.activeUser(r.require("user_id"));
        if (other == null) throw new Failure(404, "no such user");
        if (other == me) throw new Failure(400, "cannot swipe yourself");
        String previous = S.swipeOf(me.id, other.id);
        boolean changed = !type.equals(previous);
        if (changed && !"NOPE".equals(type)) consume(me, type);
        S.swipes.computeIfAbsent(me.id, k -> new HashMap<>()).put(other.id, type);
        String theirs = S.swipeOf(other.id, me.id);
        boolean matched = State.isLike(type) && State.isLike(theirs);
        if (matched) makeMatch(r, me, other);
        if (changed && "SUPER_LIKE".equals(type)) {
            Map<String, String> push = new HashMap<>();
            push.put("type", "super_like");
            push.put("creator_id", String.valueOf(me.id));
            push.put("display_name", me.displayName);
            push.put("image_path", S.mainImage(r.baseUrl, me));
            Outbox.push(other, push);
        }
        return Http.data(200, new JSONObject().put("user_id", String.valueOf(other.id)).put("swipe_type", type)
                .put("swiped_user_swipe_type", theirs).put("matched", matched).put("feature", features(me)));
    }

    /** Records the match once and pushes it to the other user. */
    private static void makeMatch(Request r, User me, User other) throws JSONException {
        String key = State.pairKey(me.id, other.id);
        if (S.matches.containsKey(key)) return;
        S.matches.put(key, State.now());
        Map<String, String> push = new HashMap<>();
        push.put("type", "match");
        push.put("user_id", String.valueOf(me.id));
        push.put("display_name", me.displayName);
        push.put("image_path", S.mainImage(r.baseUrl, me));
        push.put("matched_date", State.format(S.matches.get(key)));
        Outbox.push(other, push);
    }

    static JSONObject matchItem(Request r, User other, Instant date) throws JSONException {
        return new JSONObject().put("user_id", String.valueOf(other.id)).put("display_name", other.displayName)
                .put("matched_date", State.format(date)).put("image_path", S.mainImage(r.baseUrl, other));
    }

    // POST /swipe/match: matched_user_id; 404 unless both liked
    static Response match(Request r) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(r.require("matched_user_id"));
        if (other == null || !State.isLike(S.swipeOf(me.id, other.id)) || !State.isLike(S.swipeOf(other.id, me.id))) {
            throw new Failure(404, "no mutual like");
        }
        makeMatch(r, me, other);
        return Http.data(200, matchItem(r, other, S.matches.get(State.pairKey(me.id, other.id))));
    }

    // GET /swipe/match?page=N, newest first
    static Response matches(Request r) throws JSONException {
        User me = Accounts.auth(r);
        List<JSONObject> all = new ArrayList<>();
        for (User other : S.users.values()) {
            Instant date = S.matches.get(State.pairKey(me.id, other.id));
            if (other != me && other.active && date != null) all.add(matchItem(r, other, date));
        }
        all.sort(Comparator.comparing((JSONObject o) -> o.optString("matched_date")).reversed());
        return Http.json(200, page(r, all));
    }

    // POST /swipe/match/{id} with _method=DELETE
    static Response unmatch(Request r, String id) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(id);
        if (other == null || S.matches.remove(State.pairKey(me.id, other.id)) == null) throw new Failure(404, "not matched");
        S.swipes.getOrDefault(me.id, new HashMap<>()).remove(other.id);
        S.swipes.getOrDefault(other.id, new HashMap<>()).remove(me.id);
        return Http.data(200, new JSONObject().put("user_id", String.valueOf(other.id)));
    }

    // POST /swipe/rewindSwipe: user_id; REWIND_SWIPE.canUse tells whether the swipe was undone
    static Response rewind(Request r) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(r.require("user_id"));
        if (other == null || S.swipeOf(me.id, other.id).isEmpty()) throw new Failure(404, "no swipe to rewind");
        boolean performed = remaining(me, "REWIND_SWIPE") > 0;
        if (performed) {
            consume(me, "REWIND_SWIPE");
            S.swipes.get(me.id).remove(other.id);
            S.matches.remove(State.pairKey(me.id, other.id));
        }
        JSONObject features = features(me);
        features.getJSONObject("REWIND_SWIPE").put("canUse", performed);
        return Http.data(200, new JSONObject().put("user_id", String.valueOf(other.id)).put("feature", features));
    }

    // POST /report/user: reported_to, reason
    static Response report(Request r) throws JSONException {
        User me = Accounts.auth(r);
        User other = S.activeUser(r.require("reported_to"));
        if (other == null) throw new Failure(404, "no such user");
        if (other == me) throw new Failure(400, "cannot report yourself");
        State.Report report = report(me, other);
        if (report == null) {
            report = new State.Report();
            report.id = S.newId();
            report.reporterId = me.id;
            report.reportedId = other.id;
            S.reports.add(report);
        }
        report.reason = r.param("reason") == null ? "" : r.param("reason");
        report.createdAt = State.now();
        return Http.data(201, new JSONObject().put("id", String.valueOf(report.id)).put("reported_to", String.valueOf(other.id))
                .put("reason", report.reason).put("created_at", State.format(report.createdAt)));
    }

    /** HARD delete: the user and every row that names them. */
    static void forget(User u) {
        S.users.remove(u.id);
        S.swipes.remove(u.id);
        for (Map<Long, String> m : S.swipes.values()) m.remove(u.id);
        S.matches.keySet().removeIf(k -> k.startsWith(u.id + ":") || k.endsWith(":" + u.id));
        S.messages.removeIf(m -> m.senderId == u.id || m.recipientId == u.id);
        S.calls.values().removeIf(c -> c.creatorId == u.id || c.recipientId == u.id);
        S.reports.removeIf(x -> x.reporterId == u.id || x.reportedId == u.id);
        for (String[] names : u.images.values()) for (String name : names) S.files.remove(name);
        if (u.sound != null) S.files.remove(u.sound);
    }

    // ---- paging ----

    static int page(Request r) {
        try {
            int page = Integer.parseInt(r.param("page") == null ? "1" : r.param("page").trim());
            if (page >= 1) return page;
        } catch (NumberFormatException ignored) {
        }
        throw new Failure(400, "page must be 1 or more");
    }

    /** meta.pagination; links.next only while more pages follow. */
    static JSONObject meta(String url, int total, int count, int page) throws JSONException {
        JSONObject links = new JSONObject();
        if (page * PER_PAGE < total) links.put("next", url + "?page=" + (page + 1));
        if (page > 1) links.put("previous", url + "?page=" + (page - 1));
        return new JSONObject().put("pagination", new JSONObject().put("total", total).put("count", count)
                .put("per_page", PER_PAGE).put("current_page", page)
                .put("total_pages", (total + PER_PAGE - 1) / PER_PAGE).put("links", links));
    }

    /** {"data": the page's slice, "meta": ...} of a whole list. */
    static JSONObject page(Request r, List<JSONObject> all) throws JSONException {
        int page = page(r);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(page * PER_PAGE, all.size()); i++) data.put(all.get(i));
        return new JSONObject().put("data", data).put("meta", meta(r.baseUrl + r.path, all.size(), data.length(), page));
    }
}

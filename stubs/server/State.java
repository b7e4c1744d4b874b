/*
 * Backend replacement: the whole state of the replacement, held in memory, and the few helpers
 * every area shares (clock, ids, tokens, password hashes, stored files, user lookups). One
 * instance per class loader; the HTTP dispatcher runs every route while holding LOCK.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class State {

    static final Object LOCK = new Object();

    /** One clock for /time/now, updated_at, valid_until and every other timestamp (UTC). */
    static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        long id;
        String email;             // lower case, null for a Facebook user until one is verified
        String passwordSalt, passwordHash;
        String provider;          // "email" or "facebook"
        String facebookToken;
        String firstName = "", lastName = "", username = "", displayName = "";
        String gender = "";       // "M", "F" or ""
        String dob = "";          // birth date as the app sent it, e.g. "2000-3-7"
        String aboutMe = "", school = "", work = "";
        String phone = "", countryCode = "";
        String fcmToken;
        boolean active = true;    // false after a SOFT delete
        Instant updatedAt;
        final Settings settings = new Settings();
        final Map<Integer, String[]> images = new HashMap<>();   // slot -> {orig, 250, 350} file names
        String sound;             // file name of the voice intro
        Location location;
        Instant boostedUntil;
        String planProductId;
        Instant planUntil;
        final Map<String, Usage> usage = new HashMap<>();
        List<Long> deck = new ArrayList<>();     // candidate ids fixed at the last page 1
        List<Long> lastPage = new ArrayList<>();
        JSONObject lastMeta;
    }

    static final class Settings {
        long id;
        int searchDistance = 10;
        String distanceIn = "MI";
        int minAge = 18, maxAge = 25;
        String interestedIn;      // null until the user chose one
        String dateWith = "F";
        int showDistance = 1, showAge = 1;
        Instant updatedAt;
    }

    static final class Location {
        long id;
        double latitude, longitude;
        Instant updatedAt;
    }

    /** A counted feature: uses in the current window, which ends at windowEnd. */
    static final class Usage {
        int consumed;
        Instant windowEnd;
    }

    static final class Message {
        long id;
        String deviceMessageId;
        long senderId, recipientId;
        String type, body, meta;
        Instant createdAt;
    }

    static final class Call {
        long id;
        String sessionId, callerToken, calleeToken, type, status;
        long creatorId, recipientId;
        Instant createdAt, updatedAt;
    }

    static final class Report {
        long id, reporterId, reportedId;
        String reason;
        Instant createdAt;
    }

    static final class Code {
        String code;
        Instant expires;
    }

    static final class Blob {
        String contentType;
        byte[] data;
    }

    static final State STATE = new State();

    long nextId = 1;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();              // bearer token -> user id
    final Map<String, Code> codes = new HashMap<>();               // "email:a@b.c", "phone:+1555", "reset:a@b.c"
    final Set<String> verifiedEmails = new HashSet<>();
    final Set<String> receipts = new HashSet<>();                  // purchase tokens already applied
    // purchase tokens that Play reports paid: no payment service is here, so nothing in the
    // replacement fills it and every receipt is refused; only the tests record one
    final Set<String> paidPurchases = new HashSet<>();
    final Map<Long, Map<Long, String>> swipes = new HashMap<>();   // swiper -> (target -> LIKE|NOPE|SUPER_LIKE)
    final Map<String, Instant> matches = new HashMap<>();          // pairKey -> matched date
    final List<Message> messages = new ArrayList<>();
    final Map<String, Call> calls = new HashMap<>();               // session id -> call
    final List<Report> reports = new ArrayList<>();
    final Map<String, Blob> files = new HashMap<>();               // name -> stored bytes, served at /files/name

    long newId() {
        return nextId++;
    }

    static Instant now() {
        return Instant.now();
    }

    static String format(Instant time) {
        return time == null ? "" : FORMAT.format(time);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sixDigitCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void setPassword(User user, String password) {
        user.passwordSalt = randomHex(16);
        user.passwordHash = hash(user.passwordSalt, password);
    }

    static boolean passwordMatches(User user, String password) {
        return user.passwordHash != null && password != null
                && user.passwordHash.equals(hash(user.passwordSalt, password));
    }

    /** The rule the app enforces for a new password: 8 or more, a lower, an upper, a digit. */
    static boolean strongPassword(String p) {
        return p != null && p.length() >= 8 && p.matches(".*[a-z].*") && p.matches(".*[A-Z].*")
                && p.matches(".*[0-9].*");
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String normalEmail(String email) {
        return email == null ? null : email.trim().toLowerCase();
    }

    String issueToken(User user) {
        String token = randomHex(20);
        tokens.put(token, user.id);
        return token;
    }

    void revokeTokens(long userId) {
        tokens.values().removeIf(id -> id == userId);
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (email != null && email.equals(u.email)) return u;
        return null;
    }

    /** An active user by id text, or null. */
    User activeUser(String id) {
        try {
            User u = users.get(Long.parseLong(id.trim()));
            return u != null && u.active ? u : null;
        } catch (Exception e) {
            return null;
        }
    }

    User newUser(String provider) {
        User u = new User();
        u.id = newId();
        u.provider = provider;
        u.settings.id = newId();
        u.updatedAt = now();
        u.settings.updatedAt = u.updatedAt;
        users.put(u.id, u);
        return u;
    }

    /** Stores bytes under a fresh name and returns the name (served at /files/name). */
    String storeFile(byte[] data, String contentType, String extension) {
        Blob blob = new Blob();
        blob.data = data;
        blob.contentType = contentType;
        String name = randomHex(12) + extension;
        files.put(name, blob);
        return name;
    }

    /** Stores an uploaded file part, keeping its type and its name's extension. */
    String storeFile(Http.Part part) {
        String type = part.contentType == null ? "application/octet-stream" : part.contentType;
        return storeFile(part.data, type, extension(part.fileName));
    }

    private static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
    }

    static String fileUrl(String baseUrl, String name) {
        return name == null ? "" : baseUrl + "/files/" + name;
    }

    /** A JPEG or PNG by its first bytes, else octet-stream. */
    static String sniffImageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
        if (data.length > 8 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        return "application/octet-stream";
    }

    /** Whole years from a birth date such as "2000-3-7" to today (UTC), or -1 if it does not parse. */
    static int age(String dob) {
        try {
            String[] p = dob.trim().split("-");
            LocalDate birth = LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            return Period.between(birth, LocalDate.now(ZoneOffset.UTC)).getYears();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Great-circle distance in miles. */
    static double miles(Location a, Location b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String pairKey(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    String swipeOf(long swiper, long target) {
        Map<Long, String> mine = swipes.get(swiper);
        String type = mine == null ? null : mine.get(target);
        return type == null ? "" : type;
    }

    static boolean isLike(String swipeType) {
        return "LIKE".equals(swipeType) || "SUPER_LIKE".equals(swipeType);
    }

    /** The steps /users/check names as missing, in the app's order. */
    static List<String> missingSteps(User u) {
        List<String> missing = new ArrayList<>();
        if (u.email == null) missing.add("email_verification");
        if (u.gender.isEmpty() || age(u.dob) < 0) missing.add("user_detail");
        if (u.settings.interestedIn == null) missing.add("setting");
        if (!u.images.containsKey(1)) missing.add("image");
        return missing;
    }

    /** Absolute URL of the original image in slot 1, or "". */
    String mainImage(String baseUrl, User u) {
        String[] slot = u.images.get(1);
        return slot == null ? "" : fileUrl(baseUrl, slot[0]);
    }

    /** "MALE"/"FEMALE" as listings show another user's gender, or "". */
    static String longGender(String gender) {
        return "M".equals(gender) ? "MALE" : "F".equals(gender) ? "FEMALE" : "";
    }

    /** Accepts M/F and MALE/FEMALE (the app's local default), returns "M", "F", or null when neither. */
    static String shortGender(String gender) {
        if (gender == null) return null;
        switch (gender.trim().toUpperCase()) {
            case "M": case "MALE": return "M";
            case "F": case "FEMALE": return "F";
            default: return null;
        }
    }
}

/*
 * Backend replacement: accounts. Tokens, log-out, sign-up, the profile check and details,
 * e-mail/phone/password codes, settings, images, the location, the voice intro, the clock.
 */
package server;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Http.Failure;
import server.Http.Request;
import server.Http.Response;
import server.State.User;

final class Accounts {

    private static final State S = State.STATE;
    private static final long CODE_MINUTES = 30;
    private static final String[] INTERESTS = {"RELATIONSHIP", "FRIENDSHIP", "CASUAL_MEETUP"};

    /** The caller of an authorised call; 401 for a missing, unknown or revoked token. */
    static User auth(Request r) {
        Long id = r.bearer == null ? null : S.tokens.get(r.bearer);
        User u = id == null ? null : S.users.get(id);
        if (u == null || !u.active) throw new Failure(401, "Unauthenticated.");
        return u;
    }

    // POST /accessToken
    static Response issueToken(Request r) throws JSONException {
        String grant = r.require("grant_type");
        User u;
        if ("password".equals(grant)) {
            String email = State.normalEmail(r.require("username"));
            String password = r.require("password");
            u = S.userByEmail(email);
            if (u == null || !State.passwordMatches(u, password)) throw new Failure(401, "invalid_credentials");
        } else if ("facebook_login".equals(grant)) {
            String fbToken = r.require("fb_token");
            u = null;
            for (User x : S.users.values()) if (fbToken.equals(x.facebookToken)) u = x;
            if (u == null) {
                u = S.newUser("facebook");
                u.facebookToken = fbToken;
            }
        } else {
            throw new Failure(400, "unsupported_grant_type");
        }
        u.active = true;    // logging in again undoes a SOFT delete
        return Http.json(200, new JSONObject().put("token_type", "Bearer")
                .put("access_token", S.issueToken(u)).put("expires_in", 31536000));
    }

    // GET or POST /oauth/destroy?access_token=T
    static Response logout(Request r) throws JSONException {
        String token = r.param("access_token");
        if (token == null || S.tokens.remove(token) == null) throw new Failure(401, "Unauthenticated.");
        return Http.data(200, new JSONObject().put("revoked", true));
    }

    // POST /users
    static Response register(Request r) throws JSONException {
        String email = State.normalEmail(r.require("email"));
        String password = r.require("password");
        if (!State.validEmail(email) || !State.strongPassword(password)) throw new Failure(400, "invalid email or password");
        if (S.userByEmail(email) != null) throw new Failure(400, "the user already exists");
        if (!S.verifiedEmails.contains(email)) throw new Failure(404, "the email has not been verified");
        String gender = r.param("gender") == null ? "" : State.shortGender(r.param("gender"));
        String interest = r.param("interested_in");
        if (gender == null || (interest != null && !isInterest(interest))) throw new Failure(400, "invalid gender or interested_in");
        User u = S.newUser("email");
        u.email = email;
        State.setPassword(u, password);
        u.firstName = value(r, "name");
        u.lastName = value(r, "last_name");
        u.username = value(r, "username");
        u.displayName = u.firstName;
        u.dob = value(r, "dob");
        u.gender = gender;
        u.settings.interestedIn = interest;
        u.settings.dateWith = "F".equals(gender) ? "M" : "F";
        if (r.param("image_orig") != null) storeImage(u, 1, r);
        return Http.data(201, details(u));
    }

    // POST /users/me: the complete-profile step sends only what was missing
    static Response updateData(Request r) throws JSONException {
        User u = auth(r);
        String email = State.normalEmail(r.param("email"));
        if (email != null) {
            if (!S.verifiedEmails.contains(email)) throw new Failure(404, "the email has not been verified");
            User other = S.userByEmail(email);
            if (other != null && other != u) throw new Failure(400, "the email belongs to another user");
        }
        String gender = blank(r, "gender") ? u.gender : State.shortGender(r.param("gender"));
        String interest = r.param("interested_in");
        if (gender == null || (interest != null && !isInterest(interest))) throw new Failure(400, "invalid gender or interested_in");
        if (email != null) u.email = email;
        if (!blank(r, "age")) u.dob = r.param("age").trim();
        if (u.gender.isEmpty() && !gender.isEmpty()) u.settings.dateWith = "F".equals(gender) ? "M" : "F";
        u.gender = gender;
        if (interest != null) {
            u.settings.interestedIn = interest;
            u.settings.updatedAt = State.now();
        }
        if (r.param("image_orig") != null) storeImage(u, slot(r), r);
        u.updatedAt = State.now();
        return Http.data(200, details(u));
    }

    // POST /users/me with _method=DELETE (or DELETE /users/me), delType=SOFT|HARD
    static Response delete(Request r) throws JSONException {
        User u = auth(r);
        String type = r.require("delType").toUpperCase();
        if ("SOFT".equals(type)) {
            u.active = false;
        } else if ("HARD".equals(type)) {
            Discovery.forget(u);
        } else {
            throw new Failure(400, "delType must be SOFT or HARD");
        }
        S.revokeTokens(u.id);
        return Http.data(200, new JSONObject().put("id", String.valueOf(u.id)).put("deleted", type));
    }

    // GET /users/check
    static Response check(Request r) throws JSONException {
        User u = auth(r);
        JSONArray missing = new JSONArray(State.missingSteps(u));
        if (missing.length() > 0) throw new Failure(404, new JSONObject().put("activity", missing));
        return Http.data(200, new JSONObject().put("activity", missing));
    }

    // GET /users/details
    static Response getDetails(Request r) throws JSONException {
        return Http.data(200, details(auth(r)));
    }

    // POST /users/{id} with _method=put
    static Response putDetails(Request r, String id) throws JSONException {
        User u = auth(r);
        if (!id.equals(String.valueOf(u.id))) throw new Failure(403, "not your profile");
        String gender = blank(r, "gender") ? u.gender : State.shortGender(r.param("gender"));
        if (gender == null) throw new Failure(400, "gender must be M or F");
        u.gender = gender;
        if (r.param("display_name") != null) u.displayName = r.param("display_name");
        if (!blank(r, "age")) u.dob = r.param("age").trim();
        if (r.param("about_me") != null) u.aboutMe = r.param("about_me");
        if (r.param("school") != null) u.school = r.param("school");
        if (r.param("work") != null) u.work = r.param("work");
        u.updatedAt = State.now();
        return Http.data(200, details(u));
    }

    static JSONObject details(User u) throws JSONException {
        return new JSONObject()
                .put("id", String.valueOf(u.id))
                .put("display_name", u.displayName)
                .put("first_name", u.firstName)
                .put("last_name", u.lastName)
                .put("username", u.username)
                .put("gender", u.gender)
                .put("age", u.dob)
                .put("about_me", u.aboutMe)
                .put("school", u.school)
                .put("work", u.work)
                .put("email", u.email == null ? "" : u.email)
                .put("phone", u.phone)
                .put("country_code", u.countryCode)
                .put("provider", u.provider)
                .put("role", "BASIC_USER")
                .put("updated_at", State.format(u.updatedAt));
    }

    // POST /email/sendCode
    static Response emailSendCode(Request r) throws JSONException {
        String email = State.normalEmail(r.require("email"));
        if (!State.validEmail(email)) throw new Failure(400, "invalid email");
        if (S.userByEmail(email) != null) throw new Failure(400, "the email is already registered");
        String code = newCode("email:" + email);
        Outbox.email(email, "Your verification code", "Your verification code is " + code, code);
        return Http.data(200, new JSONObject().put("email", email));
    }

    // POST /email/verifyCode
    static Response emailVerifyCode(Request r) throws JSONException {
        String email = State.normalEmail(r.require("email"));
        checkCode("email:" + email, r);
        S.verifiedEmails.add(email);
        return Http.data(200, new JSONObject().put("email", email).put("verified", true));
    }

    // POST /email/change
    static Response emailChange(Request r) throws JSONException {
        User u = auth(r);
        String email = State.normalEmail(r.require("email"));
        User other = S.userByEmail(email);
        if (other != null && other != u) throw new Failure(400, "the email belongs to another user");
        checkCode("email:" + email, r);
        S.verifiedEmails.add(email);
        u.email = email;
        u.updatedAt = State.now();
        return Http.data(200, details(u));
    }

    // POST /phone/sendCode
    static Response phoneSendCode(Request r) throws JSONException {
        String phone = phoneOf(r);
        for (User x : S.users.values()) {
            if (phone.equals(x.countryCode + x.phone)) throw new Failure(400, "the phone is already registered");
        }
        String code = newCode("phone:" + phone);
        Outbox.sms(phone, "Your verification code is " + code, code);
        return Http.data(200, phoneJson(r, phone));
    }

    // POST /phone/verifyCode
    static Response phoneVerifyCode(Request r) throws JSONException {
        String phone = phoneOf(r);
        checkCode("phone:" + phone, r);
        return Http.data(200, phoneJson(r, phone).put("verified", true));
    }

    // POST /phone/change
    static Response phoneChange(Request r) throws JSONException {
        User u = auth(r);
        String phone = phoneOf(r);
        for (User x : S.users.values()) {
            if (x != u && phone.equals(x.countryCode + x.phone)) throw new Failure(400, "the phone belongs to another user");
        }
        checkCode("phone:" + phone, r);
        u.phone = r.require("phone");
        u.countryCode = phone.substring(0, phone.length() - u.phone.length());
        u.updatedAt = State.now();
        return Http.data(200, phoneJson(r, phone));
    }

    // POST /password/email
    static Response passwordForget(Request r) throws JSONException {
        String email = State.normalEmail(r.require("email"));
        if (!State.validEmail(email)) throw new Failure(400, "invalid email");
        if (S.userByEmail(email) == null) throw new Failure(404, "no user with this email");
        String code = newCode("reset:" + email);
        Outbox.email(email, "Reset your password", "Your password reset code is " + code, code);
        return Http.data(200, new JSONObject().put("email", email));
    }

    // POST /password/reset
    static Response passwordReset(Request r) throws JSONException {
        String email = State.normalEmail(r.require("email"));
        if (!State.strongPassword(r.param("password"))) throw new Failure(400, "the password format is incorrect");
        User u = S.userByEmail(email);
        if (u == null) throw new Failure(404, "no user with this email");
        checkCode("reset:" + email, r);
        State.setPassword(u, r.param("password"));
        S.revokeTokens(u.id);
        return Http.data(200, new JSONObject().put("email", email));
    }

    // POST /password/change
    static Response passwordChange(Request r) throws JSONException {
        User u = auth(r);
        if (!State.passwordMatches(u, r.param("password_old"))) throw new Failure(404, "the old password is wrong");
        if (!State.strongPassword(r.param("password"))) throw new Failure(400, "the password format is incorrect");
        State.setPassword(u, r.param("password"));
        return Http.data(200, new JSONObject().put("changed", true));
    }

    // GET /settings/me
    static Response getSettings(Request r) throws JSONException {
        return Http.data(200, settings(auth(r)));
    }

    // POST /settings/{id} with _method=put
    static Response putSettings(Request r, String id) throws JSONException {
        User u = auth(r);
        State.Settings s = u.settings;
        if (!id.equals(String.valueOf(s.id))) throw new Failure(404, "no such settings");
        try {
            if (r.param("search_distance") != null) s.searchDistance = Integer.parseInt(r.param("search_distance").trim());
            if (r.param("show_ages_min") != null) s.minAge = Integer.parseInt(r.param("show_ages_min").trim());
            if (r.param("show_ages_max") != null) s.maxAge = Integer.parseInt(r.param("show_ages_max").trim());
            if (r.param("privacy_show_distance") != null) s.showDistance = Integer.parseInt(r.param("privacy_show_distance").trim());
            if (r.param("privacy_show_age") != null) s.showAge = Integer.parseInt(r.param("privacy_show_age").trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "numbers expected");
        }
        String unit = r.param("distance_in"), interest = r.param("interested_in"), dateWith = r.param("date_with");
        if (unit != null && !unit.equals("MI") && !unit.equals("KM")) throw new Failure(400, "distance_in must be MI or KM");
        if (interest != null && !isInterest(interest)) throw new Failure(400, "invalid interested_in");
        if (dateWith != null && !dateWith.matches("M|F|BO")) throw new Failure(400, "date_with must be M, F or BO");
        if (unit != null) s.distanceIn = unit;
        if (interest != null) s.interestedIn = interest;
        if (dateWith != null) s.dateWith = dateWith;
        s.updatedAt = State.now();
        return Http.data(200, settings(u));
    }

    static JSONObject settings(User u) throws JSONException {
        State.Settings s = u.settings;
        return new JSONObject()
                .put("id", String.valueOf(s.id))
                .put("search_distance", s.searchDistance)
                .put("distance_in", s.distanceIn)
                .put("show_ages_min", s.minAge)
                .put("show_ages_max", s.maxAge)
                .put("interested_in", s.interestedIn == null ? "RELATIONSHIP" : s.interestedIn)
                .put("date_with", s.dateWith)
                .put("privacy_show_distance", s.showDistance)
                .put("privacy_show_age", s.showAge)
                .put("updated_at", State.format(s.updatedAt));
    }

    // POST /images
    static Response uploadImage(Request r) throws JSONException {
        User u = auth(r);
        int number = slot(r);
        storeImage(u, number, r);
        String[] names = u.images.get(number);
        return Http.data(200, new JSONObject().put("number", number)
                .put("path", State.fileUrl(r.baseUrl, names[0]))
                .put("path_250", State.fileUrl(r.baseUrl, names[1]))
                .put("path_350", State.fileUrl(r.baseUrl, names[2])));
    }

    // DELETE /images?number=N
    static Response deleteImage(Request r) throws JSONException {
        User u = auth(r);
        r.require("number");
        int number = slot(r);
        String[] names = u.images.remove(number);
        if (names == null) throw new Failure(404, "no image in slot " + number);
        for (String name : names) S.files.remove(name);
        return Http.data(200, new JSONObject().put("number", number));
    }

    // GET /images/user
    static Response listImages(Request r) throws JSONException {
        return Http.data(200, images(r, auth(r)));
    }

    /** The user's photos by slot, each its number and the path of its original. */
    static JSONArray images(Request r, User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (int n = 1; n <= 6; n++) {
            String[] names = u.images.get(n);
            if (names != null) list.put(new JSONObject().put("number", n).put("path", State.fileUrl(r.baseUrl, names[0])));
        }
        return list;
    }

    /** Decodes image_orig (and image_250/image_350 when sent) into the slot, replacing it. */
    private static void storeImage(User u, int number, Request r) {
        byte[] orig = decode(r.require("image_orig"));
        byte[] small = r.param("image_250") == null ? orig : decode(r.param("image_250"));
        byte[] medium = r.param("image_350") == null ? orig : decode(r.param("image_350"));
        String[] old = u.images.get(number);
        if (old != null) for (String name : old) S.files.remove(name);
        u.images.put(number, new String[]{storeImage(orig), storeImage(small), storeImage(medium)});
    }

    private static String storeImage(byte[] data) {
        String type = State.sniffImageType(data);
        return S.storeFile(data, type, type.equals("image/png") ? ".png" : ".jpg");
    }

    private static byte[] decode(String base64) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64.trim());
            if (data.length == 0) throw new IllegalArgumentException();
            return data;
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "images must be base64");
        }
    }

    private static int slot(Request r) {
        try {
            int number = Integer.parseInt(r.param("number") == null ? "1" : r.param("number").trim());
            if (number >= 1 && number <= 6) return number;
        } catch (NumberFormatException ignored) {
        }
        throw new Failure(400, "number must be 1 to 6");
    }

    // GET /locations/user
    static Response getLocation(Request r) throws JSONException {
        User u = auth(r);
        if (u.location == null) throw new Failure(404, "no location yet");
        return Http.data(200, location(u));
    }

    // POST /locations/me and /locations/me/{id}: the caller's one location
    static Response postLocation(Request r) throws JSONException {
        User u = auth(r);
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(r.require("latitude"));
            longitude = Double.parseDouble(r.require("longitude"));
        } catch (NumberFormatException e) {
            throw new Failure(400, "latitude and longitude must be numbers");
        }
        if (u.location == null) {
            u.location = new State.Location();
            u.location.id = S.newId();
        }
        u.location.latitude = latitude;
        u.location.longitude = longitude;
        u.location.updatedAt = State.now();
        return Http.data(200, location(u));
    }

    private static JSONObject location(User u) throws JSONException {
        return new JSONObject().put("id", String.valueOf(u.location.id))
                .put("latitude", u.location.latitude).put("longitude", u.location.longitude)
                .put("updated_at", State.format(u.location.updatedAt));
    }

    // POST, GET, DELETE /sounds
    static Response sounds(Request r) throws JSONException {
        User u = auth(r);
        if ("POST".equals(r.method)) {
            Http.Part part = r.files.get("sounds");
            if (part == null || part.data.length == 0) throw new Failure(400, "the file part sounds is required");
            if (u.sound != null) S.files.remove(u.sound);
            u.sound = S.storeFile(part);
            return Http.data(201, new JSONObject().put("path", State.fileUrl(r.baseUrl, u.sound)));
        }
        if (u.sound == null) throw new Failure(404, "no voice intro");
        if ("DELETE".equals(r.method)) {
            S.files.remove(u.sound);
            u.sound = null;
            return Http.data(200, new JSONObject().put("path", ""));
        }
        return Http.data(200, new JSONObject().put("path", State.fileUrl(r.baseUrl, u.sound)));
    }

    // GET /time/now
    static Response time(Request r) throws JSONException {
        return Http.data(200, new JSONObject().put("time", State.format(State.now())));
    }

    // POST /fcm/updateFcmID
    static Response updateFcmToken(Request r) throws JSONException {
        User u = auth(r);
        u.fcmToken = r.require("fcm_registration_id");
        return Http.data(200, new JSONObject().put("fcm_registration_id", u.fcmToken));
    }

    private static String newCode(String key) {
        State.Code c = new State.Code();
        c.code = State.sixDigitCode();
        c.expires = State.now().plusSeconds(CODE_MINUTES * 60);
        S.codes.put(key, c);
        return c.code;
    }

    /** 400 when the code is not six digits, 404 when it is wrong or expired; used up when right. */
    private static void checkCode(String key, Request r) {
        String code = r.param("verification_code");
        if (code == null || !code.trim().matches("[0-9]{6}")) throw new Failure(400, "the code must be six digits");
        State.Code c = S.codes.get(key);
        if (c == null || !c.code.equals(code.trim()) || State.now().isAfter(c.expires)) {
            throw new Failure(404, "wrong verification code");
        }
        S.codes.remove(key);
    }

    /** country_code + phone, e.g. "+977" + "9812345678"; 400 when either is malformed. */
    private static String phoneOf(Request r) {
        String country = r.require("country_code"), phone = r.require("phone");
        if (!country.matches("\\+?[0-9]{1,4}") || !phone.matches("[0-9]{4,15}")) throw new Failure(400, "malformed phone");
        return (country.startsWith("+") ? country : "+" + country) + phone;
    }

    private static JSONObject phoneJson(Request r, String phone) throws JSONException {
        String digits = r.require("phone");
        return new JSONObject().put("country_code", phone.substring(0, phone.length() - digits.length())).put("phone", digits);
    }

    private static boolean isInterest(String value) {
        for (String i : INTERESTS) if (i.equals(value)) return true;
        return false;
    }

    /** Whether the field is missing or empty; an empty gender or birth date leaves the stored one. */
    private static boolean blank(Request r, String name) {
        return r.param(name) == null || r.param(name).trim().isEmpty();
    }

    private static String value(Request r, String name) {
        String v = r.param(name);
        return v == null ? "" : v.trim();
    }
}

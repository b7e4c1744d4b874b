/*
 * Backend replacement: the few Instagram calls the app makes, under /instagram. Signing in makes
 * a new account with twelve photos; the photos are plain one-colour PNGs drawn by this class.
 * GET /instagram/oauth/authorize?redirect_uri=R        302 to R#access_token=T
 * GET /instagram/v1/users/self?access_token=T          the account
 * GET /instagram/v1/users/self/media/recent?access_token=T&count=N[&max_id=M]  photos, newest first
 * GET /instagram/media/{account}/{n}/{size}.png        a photo (n = 0 is the profile picture)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Http.Failure;
import server.Http.Request;
import server.Http.Response;

/**
 * Serves the Instagram calls under /instagram from memory. authorize makes an account id and a
 * token and stores them in the static ACCOUNTS map. self and recent look that token up and return
 * the account or its photos. Every photo URL points back into route, which draws a one-colour PNG
 * whose colour comes from the hash of "account/n".
 */
final class Instagram {

    private static final int MEDIA = 12;
    private static final int[] SIZES = {150, 320, 640};
    private static final String[] SIZE_NAMES = {"thumbnail", "low_resolution", "standard_resolution"};
    private static final Map<String, String> ACCOUNTS = new HashMap<>();   // token -> account id
    private static int accounts;

    static Response route(Request r) throws JSONException {
        String path = r.path.substring("/instagram".length());
        if (path.equals("/oauth/authorize")) return authorize(r);
        if (path.equals("/v1/users/self")) return self(r, account(r));
        if (path.equals("/v1/users/self/media/recent")) return recent(r, account(r));
        String[] p = path.split("/");                           // "", "media", account, n, size.png
        if (p.length == 5 && p[1].equals("media") && ACCOUNTS.containsValue(p[2]) && p[4].matches("(150|320|640)\\.png")) {
            int n = Integer.parseInt(p[3]), size = Integer.parseInt(p[4].substring(0, p[4].length() - 4));
            if (n >= 0 && n <= MEDIA) {
                Response response = new Response();
                response.contentType = "image/png";
                response.body = png(size, (p[2] + "/" + n).hashCode() & 0xffffff);
                return response;
            }
        }
        throw new Failure(404, "not found");
    }

    /**
     * Unlike Instagram, which shows a sign-in page and checks client_id before it redirects, this
     * stub redirects at once and ignores every parameter except redirect_uri.
     */
    private static Response authorize(Request r) {
        String redirect = r.require("redirect_uri");
        String id = String.valueOf(1000 + ++accounts);
        String token = id + "." + State.randomHex(16);
        ACCOUNTS.put(token, id);
        Response response = new Response();
        response.status = 302;
        response.location = redirect + "#access_token=" + token;
        return response;
    }

    /** The account of access_token; 400 as Instagram answers a bad token. */
    private static String account(Request r) throws JSONException {
        String id = r.param("access_token") == null ? null : ACCOUNTS.get(r.param("access_token"));
        if (id == null) {
            throw new Failure(400, new JSONObject().put("meta", new JSONObject().put("code", 400)
                    .put("error_type", "OAuthAccessTokenException").put("error_message", "The access_token provided is invalid.")));
        }
        return id;
    }

    private static String photo(Request r, String account, int n, int size) {
        return r.baseUrl + "/instagram/media/" + account + "/" + n + "/" + size + ".png";
    }

    private static Response self(Request r, String account) throws JSONException {
        return Http.data(200, new JSONObject().put("id", account).put("username", "instagram_user_" + account)
                .put("full_name", "Instagram User " + account).put("profile_picture", photo(r, account, 0, 150))
                .put("counts", new JSONObject().put("media", MEDIA).put("follows", 0).put("followed_by", 0)));
    }

    /** Media ids are "{account}_{n}", n from 12 down to 1; max_id pages to the older ones. */
    private static Response recent(Request r, String account) throws JSONException {
        int count;
        try {
            count = Math.max(1, Integer.parseInt(r.param("count") == null ? "20" : r.param("count")));
        } catch (NumberFormatException e) {
            throw new Failure(400, "count must be a number");
        }
        int start = MEDIA;
        String maxId = r.param("max_id");
        if (maxId != null && maxId.startsWith(account + "_")) start = Integer.parseInt(maxId.substring(account.length() + 1)) - 1;
        JSONArray data = new JSONArray();
        int n = start;
        for (; n >= 1 && data.length() < count; n--) {
            JSONObject images = new JSONObject();
            for (int i = 0; i < SIZES.length; i++) {
                images.put(SIZE_NAMES[i], new JSONObject().put("url", photo(r, account, n, SIZES[i]))
                        .put("width", SIZES[i]).put("height", SIZES[i]));
            }
            data.put(new JSONObject().put("id", account + "_" + n).put("type", "image").put("images", images));
        }
        JSONObject pagination = new JSONObject();
        if (n >= 1) {
            String last = account + "_" + (n + 1);
            pagination.put("next_max_id", last).put("next_url", r.baseUrl + "/instagram/v1/users/self/media/recent?access_token="
                    + r.param("access_token") + "&count=" + count + "&max_id=" + last);
        }
        return Http.json(200, new JSONObject().put("data", data).put("pagination", pagination)
                .put("meta", new JSONObject().put("code", 200)));
    }

    /** A size x size PNG of one colour (truecolour, 8 bits a channel). */
    static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + size * 3];
                for (int x = 0; x < size; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < size; y++) deflater.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", pixels.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}

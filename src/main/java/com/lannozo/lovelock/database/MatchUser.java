/*
 * Represents one matched user both as a Room row in the "match" table and as a client for the
 * server's match and messaging endpoints. Static helpers fetch a page of matches and build
 * instances from JSON or a Bundle, while instance methods use userId to load or send conversation
 * messages and to unmatch. Every request reads the bearer access token from Session when it is
 * built, queues itself through MyVolleyRequest, and hands either the raw response string or the
 * error's network response to the caller's RequestResult. unreadMessageCount lives only in the
 * local table and starts at zero for each new instance.
 */
package com.lannozo.lovelock.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The unique index on user_id allows at most one row per matched user, which is what lets
 * MatchUserDao.insert ignore a repeated user instead of adding a second row.
 */
@SuppressWarnings("ALL")
@Entity(tableName = "match",
        indices = {   @Index(value = "user_id", unique = true)} )
public class MatchUser {

    // Keys read by parseJSON; the same strings are the column names, so the literal keys in
    // parseBundle line up with them.
    @Ignore
    public static final String DATA = "data",
            ID = "id",
            MATCH_DATE = "matched_date",
            USER_ID = "user_id",
            NAME = "display_name",
            AGE = "user_age",
            IMAGE_PATH = "image_path";

    @Ignore
    private static final String UNREAD_MESSAGE_COUNT = "unread_message_count";

    @Ignore
    private static final String METHOD = "_method";
    @Ignore
    private static final String DELETE = "DELETE";

    @Ignore
    private static final String TAG = "lovelockMatchUser";

    // Local row id, left at 0 by the constructor so Room assigns a fresh value on insert.
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    public long id;

    public void setId(long id) {
        this.id = id;
    }

    @ColumnInfo(name = "matched_date")
    public String matchDate;

    @ColumnInfo(name = "user_id")
    public String userId;

    @ColumnInfo(name = "display_name")
    public String name;

    @ColumnInfo(name = "image_path")
    public String image;

    // Set neither by parseJSON nor by parseBundle; MatchUserDao changes it per user_id.
    @ColumnInfo(name = "unread_message_count")
    public int unreadMessageCount;


    /**
     * Makes match user using provided details.
     *
     * @param userId user id
     * @param matchDate match date
     * @param name display name
     * @param image image path
     */
    public MatchUser(String userId, String matchDate, String name, String image) {
        this.userId = userId;
        this.matchDate = matchDate;
        this.name = name;
        this.image = image;
        unreadMessageCount = 0;
    }

    public int getUnreadMessageCount(){
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int count){
        unreadMessageCount = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(String matchDate) {
        this.matchDate = matchDate;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Load matched users.
     *
     * @param context app context.
     * @param page list page loaded.
     * @param result RequestResult.
     */
    public static void getMatchedUsers(final Context context, int page, final RequestResult result) {

        // For page 2 the URL ends in "/wp-json/api/v2/swipe/match?page=2"; page is not
        // range-checked here.
        String url = context.getString(R.string.base_url) +
                        "/wp-json/api/v2/swipe/match?page=" + page;

        // Read once and captured by getHeaders, so a request already queued keeps the token that
        // was current when it was built.
        final String accessToken = Session.getInstance(context).getAccessToken();

        // The response body is passed on as a raw string with no parsing here.
        StringRequest getMatchUsers = new StringRequest(Request.Method.GET, url,
                result::onResponse,
                error -> {
                    error.printStackTrace();
                    // networkResponse is null when no HTTP response arrived, such as on a timeout
                    // or lost connection, so RequestResult.onError has to accept null.
                    result.onError(error.networkResponse);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + accessToken);
                return map;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(getMatchUsers);
    }


    /**
     * Parse JSONObject to a MatchUser.
     *
     * @param jsonObject json to parse.
     *
     * @return a MatchUser.
     */
    public static MatchUser parseJSON(JSONObject jsonObject) throws Exception {

        // getString throws a JSONException when any of the four keys is missing, so one incomplete
        // entry fails the whole call instead of giving a partial user.
        return new MatchUser(jsonObject.getString(USER_ID),
                jsonObject.getString(MATCH_DATE),
                jsonObject.getString(NAME),
                jsonObject.getString(IMAGE_PATH));
    }

    /**
     * Parses a Bundle into a MatchUser.
     *
     * @param bundle bundle to be parsed.
     *
     * @return fully parsed MatchUser object.
     */
    public static MatchUser parseBundle(Bundle bundle){
        // Unlike parseJSON, a missing key here leaves that field null rather than raising an
        // error.
        return new MatchUser(
                bundle.getString("user_id"),
                bundle.getString("matched_date"),
                bundle.getString("display_name"),
                bundle.getString("image_path"));
    }

    /**
     * Retrieve conversation between signed in user and a user.
     *
     * @param context app context.
     * @param page list page loaded.
     * @param result RequestResult.
     */
    public void loadConversation(
            Context context,
            int page,
            final RequestResult result) {

        // userId goes into the path, so userId "42" with page 1 gives ".../fcm/message/42?page=1".
        String url = context.getString(R.string.base_url) +
                        "/wp-json/api/v2/fcm/message/" + userId +
                        "?page=" + page;

        final String accessToken = Session.getInstance(context).getAccessToken();

        StringRequest loadConvo = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        result.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        result.onError(error.networkResponse);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + accessToken);
                return map;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(loadConvo);
    }

    /**
     * Sends a message to an opponent.
     *
     * @param context app context.
     * @param message message to be sent.
     * @param result process result.
     */
    public void sendMessage(Context context, final String message, final RequestResult result) {

        final String url = context.getString(R.string.base_url) +
                        "/wp-json/api/v2/fcm/users/message";

        final String accessToken = Session.getInstance(context).getAccessToken();

        StringRequest sendConvo = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        result.onResponse(response);
                    }
                },

                error -> {
                    error.printStackTrace();
                    result.onError(error.networkResponse);
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as form-encoded body fields; recipient_id is this match's server userId,
                // not the local row id.
                params.put("recipient_id", userId);
                params.put("message", message);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + accessToken);
                return map;
            }
        };
        // A 5000 ms timeout, zero retries and a backoff of 1 mean a slow send fails after a single
        // attempt instead of being resent, which could post the same message twice.
        sendConvo.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        MyVolleyRequest.getInstance(context).addToRequestQueue(sendConvo);


    }

    /**
     * Unmatches a matched user.
     *
     * @param context app context.
     * @param result RequestResult.
     */
    public void unMatch(Context context, final RequestResult result) {

        // The match to remove is picked by userId in the path, while the HTTP method stays POST.
        String url = context.getString(R.string.base_url) +
                "/wp-json/api/v2/swipe/match/" + userId;

        final String accessToken = Session.getInstance(context).getAccessToken();

        StringRequest unMatch = new StringRequest(Request.Method.POST, url,
                result::onResponse,
                error -> {
                    error.printStackTrace();
                    result.onError(error.networkResponse);
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The _method field asks the server to handle this POST as a DELETE of the match.
                params.put(METHOD, DELETE);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", "Bearer " + accessToken);
                return map;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(unMatch);
    }

    @Override
    public String toString() {
        // Gson writes the instance fields under their Java names, e.g.
        // {"id":0,"matchDate":...,"unreadMessageCount":0}, and skips the static constants.
        return new Gson().toJson(this);
    }
}

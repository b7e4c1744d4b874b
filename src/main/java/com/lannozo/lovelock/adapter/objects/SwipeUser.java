/*
 * Holds one swipe-card profile and sends the swipe-screen requests through the shared Volley
 * queue. Each request carries a JSON Accept header and a bearer token read from Session when the
 * method is called. getUser loads a page of profiles, then calls getBoostUser and, through append,
 * puts the boosted profiles ahead of the page's own. Any failure of that boost step hands the
 * caller the page body as it arrived. postSwipe and match are instance methods because they send
 * this object's userId, while reportUser takes the id it reports as an argument. Request results
 * reach the caller only through the RequestResult callbacks.
 */
package com.lannozo.lovelock.adapter.objects;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.api.lovelock.Key;
import com.lannozo.lovelock.api.lovelock.Link;
import com.lannozo.lovelock.api.lovelock.Value;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwipeUser {
    //The response returned from get_user route
    public static final String AGE = "user_age";
    public static final String DISTANCE = "location_distance";
    public static final String SWIPE_TYPE = "swipe_type";

    /**
     * ID is both the key append removes duplicates by and the form field postSwipe sends the
     * swiped profile under.
     */
    public static final String ID = "user_id";
    public static final String NAME = "user_name";
    public static final String GENDER = "user_gender";
    public static final String IMAGES = "images";
    public static final String DISPLAY_NAME = "display_name";
    public static final String ABOUT_ME = "user_about_me";
    public static final String SCHOOL = "user_school";
    public static final String WORK = "user_work";
    /**
     * DATA names the array append reads from both responses and writes into the merged one.
     */
    public static final String DATA = "data";

    //The response return from get_boost route
    public static final String RESPONSE = "response";
    public static final String NUMBER = "number";
    public static final String PATH = "path";
    public static final String IMAGE_PATH = "image_path";

    //Swipe response
    public static final String SWIPE_USER_SWIPE_TYPE = "swiped_user_swipe_type";
    /**
     * match sends this object's userId under this key.
     */
    private static final String SWIPED_USER_ID = "matched_user_id";

    /**
     * Swipe type strings. postSwipe sends whatever string it is passed and does not check it
     * against these.
     */
    public static final String LIKE = "LIKE";
    public static final String NOPE = "NOPE";
    public static final String SUPERLIKE = "SUPER_LIKE";
    public static final String FEMALE = "FEMALE";
    public static final String MALE = "MALE";

    private String name;
    private String gender;
    /**
     * image doubles as the ad marker: isAd reports true whenever it is null.
     */
    private String image;
    private String userId;
    private String distance;
    private String age;
    private String swipeType;

    private static String TAG = "lovelockSwipeUser";

    /**
     * Builds a placeholder card. Every text field, age and distance included, is a fresh random
     * UUID string, and image is null, which is what makes isAd true for it.
     */
    public static SwipeUser ad() {
        return new SwipeUser(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), null, UUID.randomUUID().toString());
    }

    /**
     * True for any instance with a null image, including one built by the constructor or changed
     * by setImage to null, not only those from ad().
     */
    public boolean isAd() {
        return image == null;
    }

    /**
     * The argument order differs from the field order: age comes before distance, then image, then
     * swipeType.
     */
    public SwipeUser(String userId, String name, String gender, String age, String distance, String image, String swipeType) {
        this.userId = userId;
        this.name = name;
        this.gender = gender;
        this.distance = distance;
        this.image = image;
        this.age = age;
        this.swipeType = swipeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSwipeType() {
        return swipeType;
    }

    public void setSwipeType(String swipeType) {
        this.swipeType = swipeType;
    }

    /**
     * page goes into the query string without any check. The boost request is only sent from the
     * page request's success listener, so the two run one after the other. Because every page
     * fetch repeats the boost fetch, each page returned starts with the current boost list. The
     * caller's onResponse gets the merged body or the unmerged page body. onError is called only
     * when the page request itself fails.
     */
    public static void getUser(final Context context, int page, final RequestResult requestResult) {
        String url = context.getString(R.string.base_url) +
                Link.GET_USER + "?page=" + page;
        // The token is captured once here and used by getHeaders, so a later Session change does
        // not alter this request's header.
        final String ACCESS_TOKEN = Session.getInstance(context).getAccessToken();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                getBoostUser(context, new RequestResult() {

                    @Override
                    public void onResponse(String boostResponse) {
                        try {
                            // Malformed boost or page JSON, a data field missing or not an array
                            // included, makes append throw; the caller then gets the page body
                            // unchanged.
                            requestResult.onResponse(append(boostResponse, response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestResult.onResponse(response);
                        }
                    }

                    // A failed boost fetch is not reported as an error. The unmerged page goes to
                    // onResponse, and the two callbacks below do the same.
                    @Override
                    public void onError(NetworkResponse networkResponse) {
                        requestResult.onResponse(response);
                    }

                    @Override
                    public void onNullParams() {
                        requestResult.onResponse(response);
                    }

                    @Override
                    public void onCancel() {
                        requestResult.onResponse(response);
                    }
                });
            }
        };

        Response.ErrorListener errorListener = error -> {
            error.printStackTrace();
            // Volley leaves networkResponse null when no HTTP response arrived, for example on a
            // timeout, so onError may receive null.
            requestResult.onError(error.networkResponse);
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(Key.ACCEPT, Value.APPLICATION_SLASH_JSON);
                params.put(Key.AUTHORIZATION, "Bearer " + ACCESS_TOKEN);
                return params;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    // Boosted users come first; regular users already in the boost list are skipped
    private static String append(String boost, String user) throws JSONException {
        // Both bodies must be objects that hold a data array, or getJSONArray throws
        // JSONException. The boost body is parsed twice, once for data and once for meta.
        JSONArray boostData = new JSONObject(boost).getJSONArray(DATA);
        // meta comes from the boost response, not the page. If the boost body has none,
        // optJSONObject gives null and org.json's put then drops the key, so the result carries no
        // meta at all.
        JSONObject meta = new JSONObject(boost).optJSONObject("meta");

        JSONArray userData = new JSONObject(user).getJSONArray(DATA);

        JSONArray newData = new JSONArray();
        HashSet<String> exist = new HashSet<>();

        // For boost ids [A, B] and page ids [B, C], the result is [A, B, C], with B taken from the
        // boost list.
        for (int j = 0; j < boostData.length(); j++) {
                newData.put(boostData.optJSONObject(j));
                // Duplicates inside the boost list itself are all kept; the set only filters page
                // entries.
                exist.add(boostData.optJSONObject(j).optString(ID));
        }

        for (int i = 0; i < userData.length(); i++) {
            if (!exist.contains(userData.optJSONObject(i).optString(ID)))
                newData.put(userData.optJSONObject(i));
        }

        JSONObject result = new JSONObject()
                .put(DATA, newData)
                .put("meta", meta);

        return result.toString();
    }

    /**
     * Passes the raw boost body straight to onResponse and leaves parsing to the caller, which in
     * getUser is append.
     */
    public static void getBoostUser(final Context context, final RequestResult requestResult) {
        String url = context.getString(R.string.base_url) + Link.BOOST_PROFILE;
        final String ACCESS_TOKEN = Session.getInstance(context).getAccessToken();
        Response.Listener<String> responseListener = requestResult::onResponse;

        Response.ErrorListener errorListener = error -> {
            error.printStackTrace();
            requestResult.onError(error.networkResponse);
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(Key.ACCEPT, Value.APPLICATION_SLASH_JSON);
                params.put(Key.AUTHORIZATION, "Bearer " + ACCESS_TOKEN);
                return params;
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    //POST route
    public void postSwipe(final Context context, final String swipeType, final RequestResult requestResult) {
        String url = context.getString(R.string.base_url) + Link.POST_SWIPE;
        Log.d(TAG, "swipe type is " + swipeType);
        final String ACCESS_TOKEN = Session.getInstance(context).getAccessToken();
        Response.Listener<String> responseListener = requestResult::onResponse;
        Response.ErrorListener errorListener = error -> {
            error.printStackTrace();
            requestResult.onError(error.networkResponse);
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(SWIPE_TYPE, swipeType);
                params.put(ID, userId);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(Key.ACCEPT, Value.APPLICATION_SLASH_JSON);
                params.put(Key.AUTHORIZATION, "Bearer " + ACCESS_TOKEN);

                return params;
            }
        };

        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Sends only this object's userId, under matched_user_id; no swipe type goes with it.
     */
    public void match(final Context context, final RequestResult requestResult) {
        String url = context.getString(R.string.base_url) + Link.MATCH;
        final String ACCESS_TOKEN = Session.getInstance(context).getAccessToken();
        Response.Listener<String> responseListener = requestResult::onResponse;
        Response.ErrorListener errorListener = error -> {
            error.printStackTrace();
            requestResult.onError(error.networkResponse);
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(SWIPED_USER_ID, userId);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(Key.ACCEPT, Value.APPLICATION_SLASH_JSON);
                params.put(Key.AUTHORIZATION, "Bearer " + ACCESS_TOKEN);

                return params;
            }
        };

        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    public static void reportUser(final Context context, final String id, final String reportMessage, final RequestResult result) {
        String url = context.getString(R.string.base_url) + Link.REPORT_USER;
        final String ACCESS_TOKEN = Session.getInstance(context).getAccessToken();
        // When either value is null, the request is never queued and onNullParams is the only
        // callback.
        if (ACCESS_TOKEN == null || id == null) {
            result.onNullParams();
            return;
        }

        Response.Listener<String> responseListener = result::onResponse;
        Response.ErrorListener errorListener = error -> {
            result.onError(error.networkResponse);
            error.printStackTrace();
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(Key.REPORTED_TO, id);
                params.put(Key.REPORTED_REASON, reportMessage);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put(Key.ACCEPT, Value.APPLICATION_SLASH_JSON);
                params.put(Key.AUTHORIZATION, "Bearer " + ACCESS_TOKEN);

                return params;
            }

            @Override
            public void cancel() {
                super.cancel();
                result.onCancel();
            }
        };
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    @NonNull
    @Override
    public String toString() {
        // Gson writes the instance fields and skips statics such as the key constants and TAG. It
        // also leaves out null fields by default, so an ad's JSON has no image entry.
        return new Gson().toJson(this);
    }
}

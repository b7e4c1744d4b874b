/*
 * Keeps one process-wide copy of the user's feature entitlements, fetched as JSON from the
 * server's feature endpoint and read back per feature label. A fetch replaces the whole stored
 * object, while updateFeature merges labels taken from any other response of the same shape. Until
 * a fetch has succeeded the stored object is null, so each getter falls into its catch and returns
 * its fallback value. The numeric getters share one rule: the text "unlimited" becomes
 * Integer.MAX_VALUE, and any missing or unparsable entry becomes Integer.MIN_VALUE.
 */
package com.lannozo.lovelock.utility;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.Session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFeature {

    private static final String TAG = "lovelockAppFeature";
    /**
     * Created lazily under the class lock in getInstance and never reset, so every caller shares
     * the same feature data.
     */
    private static AppFeature INSTANCE;
    private Context context;
    /**
     * Null until the first successful fetch; expected to hold one JSON object per label, each with
     * keys such as canUse, value, remaining, consumed and valid_until.
     */
    private JSONObject appFeatureInJSON;

    private AppFeature(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to the
        // Activity that first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's application context is kept; contexts passed on later calls are
     * ignored.
     */
    public static synchronized AppFeature getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AppFeature(context);
        }
        return INSTANCE;
    }

    public void updateFeatureFromServer(@Nullable final OnFeatureUpdatedListener listener) {
        String url = context.getString(R.string.base_url) + "/wp-json/api/v2/feature";
        // The token is read once here and captured, so the header carries this value even if the
        // session changes before Volley sends the request.
        final String accessToken = Session.getInstance(context).getAccessToken();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d(TAG, "app feature response = " + response);
                            JSONObject responseInJson = new JSONObject(response);
                            // Replaces the stored object as a whole; a reply without data.feature
                            // throws, keeps the previous value and reports the parse message to
                            // the listener.
                            appFeatureInJSON = responseInJson.getJSONObject("data").getJSONObject("feature");
                            if (listener != null) listener.onFeatureUpdated();
                        } catch (JSONException e) {
                            if (listener != null) listener.onError(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A Volley error without a networkResponse (a timeout, no connection)
                        // reaches the listener with the error's message.
                        if (error != null) {
                            if (error.networkResponse != null) {
                                // The server's error body is decoded with the platform default
                                // charset and handed over as the error text.
                                if (listener != null) listener.onError(new String(error.networkResponse.data));
                            } else {
                                error.printStackTrace();
                                if (listener != null) listener.onError(error.getMessage());
                            }
                        } else {
                            if (listener != null) listener.onError(null);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Any failure, such as an unknown label or no fetch yet, reads as false, so a feature stays
     * off until the server grants it.
     */
    public boolean canUse(String label) {
        try {
            return appFeatureInJSON.getJSONObject(label).getBoolean("canUse");
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getValue(String label) {
        try {
            String src = appFeatureInJSON.getJSONObject(label).getString("value");
            // For example "5" gives 5 and "unlimited" gives Integer.MAX_VALUE, while a missing
            // label gives Integer.MIN_VALUE, which callers can use to tell unknown apart from
            // zero.
            if ("unlimited".equals(src)) return Integer.MAX_VALUE;
            return Integer.parseInt(src);
        } catch(Exception e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Same parsing and fallbacks as getValue, applied to the remaining count.
     */
    public int getRemaining(String label) {
        try {
            String src = appFeatureInJSON.getJSONObject(label).getString("remaining");
            if ("unlimited".equals(src)) return Integer.MAX_VALUE;
            return Integer.parseInt(src);
        } catch(Exception e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Same parsing and fallbacks as getValue, applied to the consumed count.
     */
    public int getConsumed(String label) {
        try {
            String src = appFeatureInJSON.getJSONObject(label).getString("consumed");
            if ("unlimited".equals(src)) return Integer.MAX_VALUE;
            return Integer.parseInt(src);
        } catch(Exception e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns the server's text unparsed, or null when the label or key is absent.
     */
    public String getValidUntil(String label) {
        try {
            return appFeatureInJSON.getJSONObject(label).getString("valid_until");
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hands back the held object itself, so changes made by a caller alter what every getter
     * reads.
     */
    public JSONObject getAppFeatureInJSON() {
        return appFeatureInJSON;
    }

    /**
     * Entries that are not JSON objects are skipped, and labels absent from the new response keep
     * their old data. If no fetch has succeeded yet, the put on the null field throws and the
     * exception is swallowed, so nothing is merged.
     */
    public void updateFeature(String response) {
        try {
            JSONObject responseInJson = new JSONObject(response);
            JSONObject newFeatureInJson = responseInJson.getJSONObject("data").getJSONObject("feature");
            Iterator<String> iterator = newFeatureInJson.keys();
            while (iterator.hasNext()) {
                String label = iterator.next();
                if (newFeatureInJson.get(label) instanceof JSONObject) {
                    appFeatureInJSON.put(label, newFeatureInJson.getJSONObject(label));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared as an annotation type only to hold the label keys used by the getters above.
     */
    public @interface Label {
        String SUPER_LIKE = "SUPER_LIKE";
        String LIKE = "LIKE";
        String DIRECT_MESSAGING = "DIRECT_MESSAGING";
        String REWIND_SWIPE = "REWIND_SWIPE";
        String BOOST_PROFILE = "BOOST_PROFILE";
        String TURN_OFF_AD = "TURN_OFF_AD";
        String PRIVACY_SHOW_AGE = "PRIVACY_SHOW_AGE";
        String PRIVACY_SHOW_DISTANCE = "PRIVACY_SHOW_DISTANCE";
        String CUSTOM_LOCATION = "CUSTOM_LOCATION";
    }

    /**
     * Exactly one of the two methods runs per fetch; onError may receive null.
     */
    public interface OnFeatureUpdatedListener {
        void onFeatureUpdated();
        void onError(String error);
    }
}

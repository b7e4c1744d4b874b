/*
 * Places an outgoing video or voice call by opening the calling screen at once, then asking the
 * server to create the call session. The element passed to the screen at launch carries only
 * caller-side display data. When the server replies, the same element is filled with the API key,
 * token, session id and a call log entry and sent as a local broadcast; any failure sends a cancel
 * broadcast instead. The screen therefore has to be started before the request, and it learns the
 * outcome only through these broadcasts.
 */
package com.lannozo.lovelock.utility;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jallevia.TokBoxActivity;
import com.jallevia.TokBoxElement;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.CallLog;
import com.lannozo.lovelock.sharedpreference.Session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Call {

    private static final String TAG = "lovelockCall";

    /**
     * Starts the activity and queues the request in one call; the caller passes its own user id as
     * creatorUserId.
     */
    public static void startCallingActivity(final Context context, String type, final String userName, String userPhoto, final String recipientUserId, final String creatorUserId) {
        // Final because both Volley callbacks and getParams read and change this one object after
        // the method has returned.
        final TokBoxElement tokBoxElement = new TokBoxElement();
        tokBoxElement.callingTimeout = 50000L; // 50 seconds
        tokBoxElement.isCaller = true;
        tokBoxElement.name = userName;
        tokBoxElement.type = type;
        tokBoxElement.photo = userPhoto;
        Intent intent = new Intent(context, TokBoxActivity.class);
        // The element is passed as its string form, so the activity gets a snapshot without the
        // server fields that are filled in later.
        intent.putExtra("TOKBOX_ELEMENT", tokBoxElement.toString());
        context.startActivity(intent);
        // token and session_id come from POST /api/v2/calls
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Read once and captured, so the Authorization header uses the token current at call time.
        final String token = Session.getInstance(context).getAccessToken();
        String url = context.getString(R.string.base_url) + "/wp-json/api/v2/calls";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "video call api response received");
                        try {
                            JSONObject responseJsonObject = new JSONObject(response);
                            JSONObject data = responseJsonObject.getJSONObject("data");
                            tokBoxElement.API_KEY = context.getString(R.string.tokbox_api_key);
                            tokBoxElement.TOKEN = data.getString("token");
                            tokBoxElement.SESSION_ID = data.getString("session_id");
                            //sending broadcast to pass video call parameters
                            CallLog callLog = new CallLog();
                            callLog.type = tokBoxElement.type;
                            callLog.recipientId = recipientUserId;
                            callLog.creatorId = creatorUserId;
                            // The formatter was set to UTC above, giving text shaped
                            // year-month-day hours:minutes:seconds in UTC rather than in the
                            // device time zone.
                            callLog.date = simpleDateFormat.format(new Date());
                            callLog.status = "REQUESTED";
                            // The call log travels inside the element as text, so the receiver
                            // gets type, both user ids, time and status in one extra.
                            tokBoxElement.extras = callLog.toString();
                            Intent intent = new Intent(context, TokBoxActivity.class);
                            intent.setAction("ACTION_PASS_TOKBOX_PARAMETER");
                            intent.putExtra("TOKBOX_ELEMENT", tokBoxElement.toString());
                            Log.d(TAG, "broadcast sent");
                            // Delivered only within this app's process, to receivers matching the
                            // action set above.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } catch (JSONException e) {
                            // A reply without data, token or session_id is treated like a network
                            // failure, so the screen is told to cancel rather than wait out its
                            // timeout.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("STATUS_CALL_CANCELLED")
                                    .putExtra("TOKBOX_ELEMENT", tokBoxElement.toString()));
                            Log.e(TAG, "error=" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("STATUS_CALL_CANCELLED")
                                .putExtra("TOKBOX_ELEMENT", tokBoxElement.toString()));
                        if (error != null && error.networkResponse != null) {
                            Log.e(TAG, "video call api error=" + new String(error.networkResponse.data));
                        } else {
                            // The error may be null here, in which case the log shows the word
                            // null.
                            Log.e(TAG, "video call api error error=" + error);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley sends these as a form-encoded POST body.
                params.put("recipient_user_id", recipientUserId);
                params.put("type", tokBoxElement.type);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // One attempt with a 5 second timeout and no retries, so a slow server produces the cancel
        // broadcast well within the 50 second calling timeout; the backoff multiplier has no
        // effect with zero retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000, // 5 seconds
                0,
                1.0F));
        // Add the request to the RequestQueue.
        MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
    }
}

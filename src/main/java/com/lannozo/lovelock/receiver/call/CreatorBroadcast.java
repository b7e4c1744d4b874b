/*
 * Reports the end of an outgoing call. On a cancelled or hung-up call broadcast, it decodes the
 * call element and call log carried in the intent. It then stores the log in the local database on
 * a background thread and posts the outcome to the server's calls/respond endpoint through the
 * shared Volley queue. Broadcasts for the callee side return right after decoding.
 */
package com.lannozo.lovelock.receiver.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jallevia.TokBoxElement;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.CallLog;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import java.util.HashMap;
import java.util.Map;

public class CreatorBroadcast extends BroadcastReceiver{
	private static final String TAG = "lovelockCreatorBroadcast";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "on receive action=" + intent.getAction());
		// Only these two actions are handled; any other action falls through and nothing happens.
		if ("ACTION_CALL_CANCELLED".equals(intent.getAction()) || "ACTION_CALL_HANGUP".equals(intent.getAction())) {
			// report the call status to the server
			final String token = Session.getInstance(context).getAccessToken();
			String url = context.getString(R.string.base_url) + "/wp-json/api/v2/calls/respond";
			final TokBoxElement tokBoxElement = TokBoxElement.fromString(intent.getStringExtra("TOKBOX_ELEMENT"));
			// The log is decoded from the element's extras string, so the stored row keeps
			// whatever status and date the extras held; nothing here stamps them.
			final CallLog callLog = CallLog.fromString(tokBoxElement.extras);
			Log.d(TAG, "call log=" + callLog);
			// The callee's own hang-up is RecipientBroadcast's to report.
			if (!tokBoxElement.isCaller) return;

			// The insert gets its own thread because onReceive is normally called on the main
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					AppDatabase.getInstance(context).callLogDao().insert( callLog );
				}
			}).start();

			Log.d(TAG, "tokbox element=" + tokBoxElement);

			StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					Log.d(TAG, "video call status response" + s);
				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					if (volleyError == null || volleyError.networkResponse == null){
						Log.e(TAG, "video call status error=" + volleyError);
					}else{
						Log.e(TAG, "video call status error=" + new String(volleyError.networkResponse.data));
					}

				}
			}){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> data = new HashMap<>();
					// The outer action check means one of the two cases always matches, so status
					// is always set. The type is fixed to VIDEO_CALL, and the other party is the
					// log's recipient.
					switch (intent.getAction()){
						case "ACTION_CALL_CANCELLED":
							data.put("status", "CANCELLED");
							break;
						case "ACTION_CALL_HANGUP":
							data.put("status", "HANG_UP");
							break;
							default:

					}
					data.put("type", "VIDEO_CALL");
					data.put("recipient_user_id", callLog.recipientId);
					data.put("session_id", tokBoxElement.SESSION_ID);
					return data;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<>();
					headers.put("Accept", "application/json");
					headers.put("Authorization", "Bearer " + token);
					return headers;
				}
			};

			MyVolleyRequest.getInstance(context).addToRequestQueue(request);
		}
	}
}

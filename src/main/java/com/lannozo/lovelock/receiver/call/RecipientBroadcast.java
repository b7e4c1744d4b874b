/*
 * Reports the callee's answer to an incoming call and keeps its call log. Accept, reject and
 * hang-up broadcasts are decoded, stamped with a status and a UTC time, and posted to the
 * calls/respond endpoint. An accept keeps its log in memory under the session id without storing
 * it. The matching hang-up takes that log back, computes the call length from the accept time and
 * inserts it. A rejection is stored at once, and broadcasts on the caller side return after
 * decoding.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RecipientBroadcast extends BroadcastReceiver {
	private static final String TAG = "lovelockRecipientBroad";
	/** The logs that an accept stamped, by session id, for that call's hang-up to store. */
	private final Map<String, CallLog> acceptedLogs = new HashMap<>();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "on receive action=" + intent.getAction());
		if ("ACTION_CALL_ACCEPTED".equals(intent.getAction())
				|| "ACTION_CALL_REJECTED".equals(intent.getAction())
				|| "ACTION_CALL_HANGUP".equals(intent.getAction())) {
			// report the call status to the creator
			final String token = Session.getInstance(context).getAccessToken();
			String url = context.getString(R.string.base_url) + "/wp-json/api/v2/calls/respond";
			final TokBoxElement tokBoxElement = TokBoxElement.fromString(intent.getStringExtra("TOKBOX_ELEMENT"));
			// For a hang-up whose accept reached this same receiver instance, the stamped log is
			// removed from the map and reused; every other case decodes a fresh log from the
			// extras. The removal happens before the caller check below.
			final CallLog callLog = "ACTION_CALL_HANGUP".equals(intent.getAction()) && acceptedLogs.containsKey(tokBoxElement.SESSION_ID)
					? acceptedLogs.remove(tokBoxElement.SESSION_ID) : CallLog.fromString(tokBoxElement.extras);
			Log.d(TAG, "call log=" + callLog);
			// The caller's hang-up is CreatorBroadcast's to report.
			if (tokBoxElement.isCaller) return;
			if ("ACTION_CALL_ACCEPTED".equals(intent.getAction())) {
				// Times are written as yyyy-MM-dd HH:mm:ss in UTC, the same pattern the hang-up
				// branch parses, so accept and hang-up agree whatever the device time zone is.
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				callLog.status = "ACCEPTED";
				callLog.date = simpleDateFormat.format(new Date());
				acceptedLogs.put(tokBoxElement.SESSION_ID, callLog);
			} else if ("ACTION_CALL_HANGUP".equals(intent.getAction())) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					Date date = simpleDateFormat.parse(callLog.date);
					// Length is in milliseconds: accepted at 12:00:00 and hung up at 12:01:30.400
					// gives 90400. The stored date keeps whole seconds only, so up to a second of
					// the accept's fraction is counted in. On a parse failure the length keeps its
					// old value and the log is still inserted.
					callLog.length = (int) (new Date().getTime() - date.getTime());
					Log.d(TAG, "call length=" + callLog.length);
				} catch (ParseException e) {
					Log.e(TAG, "date parse exception=" + e.getMessage());
					e.printStackTrace();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppDatabase.getInstance(context).callLogDao().insert(callLog);
					}
				}).start();
			} else if ("ACTION_CALL_REJECTED".equals(intent.getAction())) {
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				callLog.status = "REJECTED";
				callLog.date = simpleDateFormat.format(new Date());

				new Thread(new Runnable() {
					@Override
					public void run() {
						AppDatabase.getInstance(context).callLogDao().insert(callLog);
					}
				}).start();
			}

			Log.d(TAG, "tokbox element=" + tokBoxElement);

			StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					Log.d(TAG, "video call status response" + s);
				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					if (volleyError == null || volleyError.networkResponse == null) {
						Log.e(TAG, "video call status error=" + volleyError);
					} else {
						Log.e(TAG, "video call status error=" + new String(volleyError.networkResponse.data));
					}

				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> data = new HashMap<>();
					switch (intent.getAction()) {
						case "ACTION_CALL_ACCEPTED":
							data.put("status", "ACCEPTED");
							break;
						case "ACTION_CALL_REJECTED":
							data.put("status", "REJECTED");
							break;
						case "ACTION_CALL_HANGUP":
							data.put("status", "HANG_UP");
							break;
						default:

					}

					data.put("session_id", tokBoxElement.SESSION_ID);
					data.put("type", callLog.type);
					// The peer here is the call's creator, and the type comes from the log, unlike
					// the caller side, which sends a fixed VIDEO_CALL.
					data.put("recipient_user_id", callLog.creatorId);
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

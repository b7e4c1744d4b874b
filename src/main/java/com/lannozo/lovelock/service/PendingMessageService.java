/*
 * Sends chat messages to the server and flushes those saved while offline. Each start registers a
 * connectivity receiver. On a reconnect, a background thread reads the user's pending messages,
 * hands each one to sendMessage, then stops the service. sendMessage picks one of three uploads by
 * message type: a Volley multipart request carrying a voice file's bytes, an AsyncTask that
 * streams a file through HttpClient with progress, or a plain form post. Each path, on success,
 * marks the message with status 1 and writes it back with insertOrReplace.
 */
package com.lannozo.lovelock.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.Message;
import com.lannozo.lovelock.database.MessageDao;
import com.lannozo.lovelock.receiver.ConnectivityReceiver;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.utility.AndroidMultiPartEntity;
import com.lannozo.lovelock.utility.Log;
import com.lannozo.lovelock.utility.MyVolleyRequest;
import com.lannozo.lovelock.utility.Utils;
import com.lannozo.lovelock.utility.voice.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingMessageService extends Service implements ConnectivityReceiver.ConnectivityChangeListener{
	private static final String TAG = "lovelockPendingMsgSrvc";
	/**
	 * Built in onCreate with this service as its change listener and registered again on each
	 * start.
	 */
	private ConnectivityReceiver connectivityReceiver;
	private MessageDao messageDao;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service created");
		connectivityReceiver = new ConnectivityReceiver(this);
		messageDao = AppDatabase.getInstance(this).newMessageDao();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityReceiver.CONNECTIVITY_CHANGE);
		// Each start registers the receiver anew, once: a registration of an earlier start is
		// dropped first, so a change of connectivity sends each message once. onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver, filter);

		// START_STICKY asks the system to recreate the service after it is killed, and that
		// restart runs onStartCommand, which registers the receiver again.
		return START_STICKY;
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "on destroy");
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
		// Only a reconnect triggers work. It runs on a new thread so the database query in
		// sendPendingMessage stays off the calling thread.
		if (isConnected) {
			new Thread(){
				@Override
				public void run() {
					sendPendingMessage();
				}
			}.start();
		}
	}

	/**
	 *  send messages to server which user sent while there was no connection with server
	 */
	private void sendPendingMessage(){
		String userId = UserDetails.getInstance(this).getId();
		// Pending messages are looked up by the signed-in user's id. Sending is asynchronous, so
		// the loop only starts or queues each upload.
		List<Message> messages = messageDao.getPendingMessages(userId);
		Log.d(TAG, "pending message size=" + messages.size());
		if (!messages.isEmpty()){
			for (Message message : messages) {
				sendMessage(this,null,  message, messageDao);
			}
		}

		// stopSelf runs as soon as every upload has been handed off, not when they finish; their
		// results arrive in the Volley and AsyncTask callbacks.
		stopSelf();
	}

	/**
	 * progressDialog may be null, as it is from sendPendingMessage, and only the FILE path uses
	 * it. messageDao receives the updated row on success.
	 */
	public static void sendMessage(final Context context, ProgressDialog progressDialog, final Message message, final MessageDao messageDao) {
		Log.d(TAG, "sendMessage");

		// When this check reports any listed field as null, nothing is sent and the stored message
		// is left as it is. meta is not checked because it is optional and only sent when present.
		if (Utils.Null.checkIfAny(message.id, message.body, message.createdAt, message.receiverId, message.senderId, message.status, message.type,
				message.updatedAt)) {
			Log.d(TAG, "some parameter in message is null");
			return;
		}

		String url = context.getString(R.string.base_url) + "/wp-json/api/v2/fcm/users/message";
		// The type decides the transport. For VOICE and FILE, body is a path to a local file; for
		// every other type, body is sent as the message text.
		if ("VOICE".equals(message.type)) {
			uploadVoiceMessage(context, message, messageDao);
		} else if ("FILE".equals(message.type)){
			String token = Session.getInstance(context).getAccessToken();
			Log.d(TAG, "file to send as message=" + new File(message.body).length());
			new UploadFileToServer(new UploadFileToServer.OnFileUploadedListener() {
				@Override
				public void onFileUploaded(String link) {
					Log.d(TAG, "onFileUploaded.link=" + link);
					// The message is marked sent with status 1 and rewritten on a background
					// thread. The returned link is only logged, so body keeps the local path.
					message.status = 1;
					new Thread(){
						@Override
						public void run() {
							Log.d(TAG, "inserted id =" + messageDao.insertOrReplace(message));

						}
					}.start();

				}

				@Override
				public void onError(String error) {
					Log.d(TAG, "on error=" + error);
					new Thread(){
						@Override
						public void run() {
							// Reached when the upload reply is not JSON; the message row is
							// deleted by id.
							messageDao.delete(message.id);
						}
					}.start();

				}
			}, url, token, progressDialog).execute(message);

		}else {
			String token = Session.getInstance(context).getAccessToken();
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					Log.d(TAG, "response=" + s);
					message.status = 1;
					new Thread() {
						@Override
						public void run() {
							Log.d(TAG, "inserted id =" + messageDao.insertOrReplace(message));
						}
					}.start();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// A failed text send leaves the stored message untouched; the error body is
					// logged only when the server sent one.
					if (volleyError != null && volleyError.networkResponse != null) {
						Log.d(TAG, "error=" + new String(volleyError.networkResponse.data));
						volleyError.printStackTrace();
					} else {
						Log.e(TAG, "error is null");
					}

				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> data = new HashMap<>();
					data.put("recipient_id", message.receiverId);
					data.put("device_message_id", message.id);
					data.put("message", message.body);
					data.put("type", message.type);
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

			MyVolleyRequest.getInstance(context).addToRequestQueue(stringRequest);
		}
	}

	private static void uploadVoiceMessage(final Context context, final Message message, final MessageDao messageDao) {
		Log.d(TAG, "uploadVoiceMessage");

		String url = context.getString(R.string.base_url) + "/wp-json/api/v2/fcm/users/message";


		String token = Session.getInstance(context).getAccessToken();
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		headers.put("Authorization", "Bearer " + token);


		// For voice messages, body holds the path of the recorded file.
		File file = new File(message.body);
		MultipartRequest multipartRequest = new MultipartRequest(url, headers, new Response.Listener<NetworkResponse>() {
			@Override
			public void onResponse(NetworkResponse response) {
				Log.d(TAG, "response=" + new String(response.data));
				message.status = 1;
				new Thread(){
					@Override
					public void run() {
						Log.d(TAG, "inserted id =" + messageDao.insertOrReplace(message));
					}
				}.start();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error.networkResponse != null) {
					Log.e(TAG, "error=" + new String(error.networkResponse.data));
				}
			}
		});

		multipartRequest.addPart(new MultipartRequest.FormPart("recipient_id", message.receiverId));
		multipartRequest.addPart(new MultipartRequest.FormPart("device_message_id", message.id));
		multipartRequest.addPart(new MultipartRequest.FormPart("type", message.type));
		if (message.meta != null){
			multipartRequest.addPart(new MultipartRequest.FormPart("meta", message.meta));
		}
		// getMimeType returns null when the extension is unknown, and that null is passed on as
		// the part's content type.
		String mimeType = getMimeType(file.getAbsolutePath());
		Log.d(TAG, "file name =" + file.getAbsolutePath());
		Log.d(TAG, "meme type =" + mimeType);
		try {
			// The whole file is read into memory. If reading fails, the error is logged and the
			// request is still queued without the message part.
			byte[] data = FileUtils.readFileToByteArray(file);
			multipartRequest.addPart(new MultipartRequest.FilePart("message", mimeType, file.getName(), data));
		} catch (IOException e ){
			Log.e(TAG, "file exception=" + e.getMessage());

		}

		MyVolleyRequest.getInstance(context).addToRequestQueue(multipartRequest);
	}

	private static String getMimeType(final String url) {
		// The extension is taken from the path string, e.g. /x/note.3gp gives 3gp; the singleton
		// then maps it to a MIME type, or to null if none is known.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		String mimeType = null;
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return mimeType;
	}

	/**
	 * Uploading the file to server
	 */
	private static class UploadFileToServer extends AsyncTask<Message, Integer, String> {
		/**
		 * Set from the entity length before the request runs; the progress callback divides by it.
		 */
		long totalSize = 0;
		private OnFileUploadedListener onFileUploadedListener;
		private String uploadUrl;
		private String token;
		private ProgressDialog dialog;

		UploadFileToServer(OnFileUploadedListener onFileUploadedListener, String uploadUrl, String token, ProgressDialog dialog) {
			this.onFileUploadedListener = onFileUploadedListener;
			this.uploadUrl = uploadUrl;
			this.token = token;
			this.dialog = dialog;
		}

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			if (dialog != null){
				dialog.show();
				dialog.setProgress(0);
			}
		}

		/**
		 * Updating progress bar
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// updating progress bar value
			if (progress[0] > 100) {
				return;
			}

			if (dialog != null){
				dialog.setProgress(progress[0]);
			}

			Log.d(TAG, "upload percentage=" + progress[0] + "%");
		}

		@Override
		protected String doInBackground(Message... messages) {
			return uploadFile(messages[0]);
		}

		@SuppressWarnings("deprecation")
		private String uploadFile(Message message) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(uploadUrl);
			String responseString = null;

			try {
				AndroidMultiPartEntity entity = new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Percent of bytes written: 500,000 of 2,000,000 gives 25.
						// onProgressUpdate drops any value over 100.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});

				entity.addPart("recipient_id", new StringBody(message.receiverId));
				entity.addPart("device_message_id", new StringBody(message.id));
				entity.addPart("message", new FileBody(new File(message.body)));
				entity.addPart("type", new StringBody(message.type));
				if (message.meta != null) {
					entity.addPart("meta", new StringBody(message.meta));
				}

				// Measured after every part is added, so progress is computed against the whole
				// body.
				totalSize = entity.getContentLength();
				httpPost.setEntity(entity);
				httpPost.addHeader("Accept", "application/json");
				httpPost.addHeader("Authorization", "Bearer " + token);

				// Making server call
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				responseString = EntityUtils.toString(httpEntity);
				// Only 200 and 201 count as success; any other status logs the body and returns
				// null.
				if (statusCode == 200 || statusCode == 201) {
					Log.d(TAG, "response from server." + responseString);
				} else {
					Log.e(TAG, "error response from server." + responseString);
					responseString = null;
				}

			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException.e=" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "ClientProtocolException.e=" + e.getMessage());

			}
			// The client is shut down on every path, including after a caught I/O exception, in
			// which case the result is null.
			httpClient.getConnectionManager().shutdown();

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG, "onPostExecute. uploaded url=" + result);
			if (dialog != null){
				dialog.setProgress(0);
				dialog.dismiss();
			}
			// A null result returns here without calling either listener method, so the message
			// keeps its stored state.
			if (result == null){
				return;
			}

			try {
				JSONObject jsonObject = new JSONObject(result);
				// The listener gets data.message_body from the JSON reply; a reply that fails to
				// parse goes to onError instead.
				String messageBody = jsonObject.optJSONObject("data").optString("message_body");
				onFileUploadedListener.onFileUploaded(messageBody);

			} catch (JSONException e) {
				Log.e(TAG, "json error=" + e.getMessage());
				onFileUploadedListener.onError(e.getMessage());
				e.printStackTrace();
			}

		}

		/**
		 * Both methods are called from onPostExecute, which AsyncTask runs on the main thread.
		 */
		public interface OnFileUploadedListener {
			void onFileUploaded(final String link);
			void onError(final String error);
		}
	}
}

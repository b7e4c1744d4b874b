package com.lannozo.lovelock.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jallevia.TokBoxActivity;
import com.jallevia.TokBoxElement;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.CallLog;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.interfaces.RequestResult;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.utility.Account;
import com.lannozo.lovelock.utility.Constants;
import com.lannozo.lovelock.utility.Log;

import java.util.Map;

/**
 * The app's push handler. The backend's pushes are data messages whose "type" says what happened;
 * each is turned into what the app already listens for: the local broadcasts of MainActivity and
 * the call screen, a notification whose tap opens MainActivity (the launcher), a new row of the
 * match table, or the call screen of an incoming call.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = "lovelockPushService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        Log.d(TAG, "push type = " + type);
        if (type == null) return;
        switch (type) {
            case "message":
                onNewMessage(data);
                break;
            case "match":
                onNewMatch(data);
                break;
            case "super_like":
                onSuperLike(data);
                break;
            case "call":
                onIncomingCall(data);
                break;
            case "call_status":
                onCallStatus(data);
                break;
        }
    }

    /**
     * The conversation partner is the sender, so MainActivity gets the sender as recipient_id; an
     * open chat also reads message_type.
     */
    private void onNewMessage(Map<String, String> data) {
        String senderId = data.get("sender_id");
        Intent broadcast = new Intent(Constants.ACTION_NEW_INCOMING_MESSAGE);
        broadcast.putExtra("recipient_id", senderId);
        broadcast.putExtra("message", data.get("message"));
        broadcast.putExtra("message_type", data.get("message_type"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        Intent intent = openMainActivity();
        intent.setAction(Constants.ACTION_OPEN_CHAT_ACTIVITY);
        intent.putExtra("recipient_id", senderId);
        intent.putExtra("recipient_name", data.get("sender_name"));
        String text = "TEXT".equals(data.get("message_type")) ? data.get("message") : getString(R.string.new_message);
        notify("message" + senderId, data.get("sender_name"), text, intent);
    }

    /**
     * The push carries exactly MatchUser.parseBundle's keys. A match already in the table is
     * kept as it is.
     */
    private void onNewMatch(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        final MatchUser matchUser = MatchUser.parseBundle(bundle);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long id = AppDatabase.getInstance(context).matchUserDao().insert(matchUser);
                Log.d(TAG, "new match inserted id = " + id);
            }
        }).start();

        notify("match" + matchUser.userId, getString(R.string.its_a_match),
                getString(R.string.match_text_placeholder, matchUser.name), openMainActivity());
    }

    private void onSuperLike(Map<String, String> data) {
        String creatorId = data.get("creator_id");
        Intent broadcast = new Intent("SUPER_LIKE");
        broadcast.putExtra("creator_id", creatorId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        Intent intent = openMainActivity();
        intent.putExtra("creator_id", creatorId);
        notify("super_like" + creatorId, getString(R.string.someone_super_liked_you), data.get("display_name"), intent);
    }

    /**
     * Opens the call screen as the callee, with the element as Call.startCallingActivity builds
     * it for the caller; nothing happens while a call screen is open already.
     */
    private void onIncomingCall(Map<String, String> data) {
        if (TokBoxActivity.isActive) {
            Log.d(TAG, "call screen busy, incoming call ignored");
            return;
        }
        CallLog callLog = new CallLog();
        callLog.type = data.get("call_type");
        callLog.creatorId = data.get("creator_id");
        callLog.recipientId = data.get("recipient_id");
        callLog.date = data.get("date");
        callLog.status = "REQUESTED";

        TokBoxElement tokBoxElement = new TokBoxElement();
        tokBoxElement.callingTimeout = 50000L; // 50 seconds, as the caller waits
        tokBoxElement.isCaller = false;
        tokBoxElement.name = data.get("creator_name");
        tokBoxElement.type = data.get("call_type");
        tokBoxElement.photo = data.get("creator_photo");
        tokBoxElement.API_KEY = getString(R.string.tokbox_api_key);
        tokBoxElement.TOKEN = data.get("token");
        tokBoxElement.SESSION_ID = data.get("session_id");
        tokBoxElement.extras = callLog.toString();

        Intent intent = new Intent(this, TokBoxActivity.class);
        intent.putExtra(TokBoxActivity.TOKBOX_ELEMENT, tokBoxElement.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The other party answered, rejected, cancelled or hung up; the call screen of that session
     * closes on the last three.
     */
    private void onCallStatus(Map<String, String> data) {
        String status = data.get("status");
        TokBoxElement tokBoxElement = new TokBoxElement();
        tokBoxElement.SESSION_ID = data.get("session_id");
        tokBoxElement.type = data.get("call_type");
        Intent broadcast = new Intent("HANG_UP".equals(status) ? TokBoxActivity.STATUS_CALL_HANGUP : "STATUS_CALL_" + status);
        broadcast.putExtra(TokBoxActivity.TOKBOX_ELEMENT, tokBoxElement.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * MainActivity, the app's launcher.
     */
    private Intent openMainActivity() {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }

    /**
     * One notification per tag, so a newer one from the same user replaces the older. The channel
     * is made here too, because a push can start the app before MainActivity has made it.
     */
    private void notify(String tag, String title, String text, Intent intent) {
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(tag, 0, builder.build());
    }

    /**
     * Only a signed-in user has a token on the backend to replace.
     */
    @Override
    public void onNewToken(String token) {
        if (Session.getInstance(this).getAccessToken() == null) return;
        Account.updateFCMToken(this, token, new RequestResult() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "update fcm token response = " + response);
            }

            @Override
            public void onError(NetworkResponse response) {
                Log.e(TAG, "update fcm token error = " + (response != null ? response.statusCode : null));
            }

            @Override
            public void onNullParams() {
                Log.e(TAG, "update fcm token on null params");
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "update fcm token on cancel");
            }
        });
    }
}

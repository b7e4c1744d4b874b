/*
 * Runs one OpenTok audio or video call screen for either the caller or the person being called,
 * driven by a serialized TokBoxElement from the launching intent. The callee hears the default
 * ringtone and connects after accepting, which is also broadcast. The caller hears a looping
 * ringback and connects only when a local broadcast delivers the session parameters. Connecting
 * publishes the local stream, and the first remote stream cancels the no-answer timeout, stops
 * ringing and is shown through a subscriber. Call endings travel as local broadcasts in both
 * directions, and onDestroy stops sounds and disconnects.
 */
package com.jallevia;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokBoxActivity extends AppCompatActivity
        implements Session.SessionListener, PublisherKit.PublisherListener, View.OnClickListener {

    /**
     * This screen sends the ACTION_CALL_* names and listens for ACTION_PASS_TOKBOX_PARAMETER and
     * the STATUS_CALL_* names. Each broadcast carries the element's string form under
     * TOKBOX_ELEMENT.
     */
    public static final String ACTION_CALL_ACCEPTED = "ACTION_CALL_ACCEPTED";
    public static final String ACTION_PASS_TOKBOX_PARAMETER = "ACTION_PASS_TOKBOX_PARAMETER";
    public static final String ACTION_CALL_REJECTED = "ACTION_CALL_REJECTED";
    public static final String STATUS_CALL_REJECTED = "STATUS_CALL_REJECTED";
    public static final String ACTION_CALL_CANCELLED = "ACTION_CALL_CANCELLED";
    public static final String STATUS_CALL_CANCELLED = "STATUS_CALL_CANCELLED";
    public static final String ACTION_CALL_HANGUP = "ACTION_CALL_HANGUP";
    public static final String STATUS_CALL_HANGUP = "STATUS_CALL_HANGUP";
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    private static final int RC_VIDEO_APP_PERM = 124;
    /**
     * Set in onCreate and cleared in onDestroy. Being public and static lets code outside the
     * instance check whether this screen exists.
     */
    public static boolean isActive = false;
    private static final String TAG = "lovelockTokBoxActivity";
    public static final String TOKBOX_ELEMENT = "TOKBOX_ELEMENT";
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private CircleImageView ivProfile;
    FrameLayout mPublisherViewContainer;
    FrameLayout mSubscriberViewContainer;
    private FloatingActionButton fabEndCall;
    private FloatingActionButton fabReceiveCall;
    private View viewCallRequest;
    private TextView tvLabelCalling;
    private TextView tvCallerName;
    private ImageButton fabHangupCall;
    private FloatingActionButton fabSpeaker;
    private FloatingActionButton fabMic;
    /**
     * Parsed from the launching intent in onCreate. The caller's copy is replaced by the one from
     * ACTION_PASS_TOKBOX_PARAMETER, and its session id is what status broadcasts are matched
     * against.
     */
    private TokBoxElement tokBoxElement;
    /**
     * Set only for the callee, while player is set only for the caller; stopRinging copes with
     * either being null.
     */
    private Ringtone ringtone;
    private MediaPlayer player;
    /**
     * Holds the pending no-answer finish; onStreamReceived clears every callback on it.
     */
    private Handler handler = new Handler();
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tok_box);
        isActive = true;
        handler = new Handler();
        ivProfile = findViewById(R.id.civ_profile);
        fabEndCall = findViewById(R.id.btn_end_call);
        fabReceiveCall = findViewById(R.id.btn_receive_call);
        viewCallRequest = findViewById(R.id.view_call_request);
        tvLabelCalling = findViewById(R.id.tv_label_calling);
        tvCallerName = findViewById(R.id.tv_name);
        fabHangupCall = findViewById(R.id.btn_hang_up);
        fabSpeaker = findViewById(R.id.fab_speaker);
        fabMic = findViewById(R.id.fab_mic);
        fabSpeaker.setVisibility(View.GONE);
        fabMic.setVisibility(View.GONE);
        fabHangupCall.setVisibility(View.GONE);
        fabSpeaker.setOnClickListener(this);
        fabMic.setOnClickListener(this);
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);

        // The fields of the parsed element are read below with no checks, so the launching intent
        // must carry this extra.
        tokBoxElement = TokBoxElement.fromString(getIntent().getStringExtra(TOKBOX_ELEMENT));
        // Close the screen if the call is not answered in time
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, tokBoxElement.callingTimeout);

        // Only the exact string VIDEO_CALL counts as video, here and in onStreamCreated and
        // onStreamReceived; any other type, null included, is handled as audio.
        if ("VIDEO_CALL".equals(tokBoxElement.type)) {
            fabReceiveCall.setImageResource(R.drawable.ic_video_call_receive);
        } else {
            fabReceiveCall.setImageResource(R.drawable.ic_audio_call_receive);
        }
        // The callee plays the system default ringtone, and the caller a bundled ringback from
        // res/raw that loops until stopRinging releases it.
        if (!tokBoxElement.isCaller) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } else {
            player = MediaPlayer
                    .create(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.call_ringing));
            player.setLooping(true);
            player.start();
        }
        Log.d(TAG, "tokbox element session id=" + tokBoxElement.SESSION_ID + ",type=" + tokBoxElement.type);
        tvCallerName.setText(tokBoxElement.name);
        // The caller starts with neither the receive nor the end button, and the receiver shows
        // the end button once parameters arrive. The callee sees both, and only the callee gets a
        // click listener on receive.
        if (tokBoxElement.isCaller) {
            fabReceiveCall.setVisibility(View.GONE);
            tvLabelCalling.setText(R.string.calling);
            fabEndCall.setVisibility(View.GONE);
        } else {
            fabReceiveCall.setVisibility(View.VISIBLE);
            fabReceiveCall.setOnClickListener(this);
            tvLabelCalling.setText(R.string.incoming);
        }
        fabEndCall.setOnClickListener(this);
        fabHangupCall.setOnClickListener(this);
        // The placeholder shows in the profile circle while the photo loads.
        Glide.with(this).load(tokBoxElement.photo)
                .centerCrop()
                .dontAnimate()
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .placeholder(R.drawable.male_placeholder)
                .into(ivProfile);
        mPublisherViewContainer = findViewById(R.id.fl_publisher_container);

        // Initialize Subscriber Container
        mSubscriberViewContainer = findViewById(R.id.fl_subscriber_container);
        Log.d(TAG, "register receiver");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach it;
        // onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PASS_TOKBOX_PARAMETER);
        intentFilter.addAction(STATUS_CALL_REJECTED);
        intentFilter.addAction(STATUS_CALL_CANCELLED);
        intentFilter.addAction(STATUS_CALL_HANGUP);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    float dX;
    float dY;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "on receive action=" + intent.getAction());
            // ACTION_PASS_TOKBOX_PARAMETER is how the caller gets a session. It reveals the end
            // button, swaps in the new element, and connects now if both permissions are held, or
            // later from the permission callbacks.
            switch (intent.getAction()) {
                case ACTION_PASS_TOKBOX_PARAMETER:
                    fabEndCall.setVisibility(View.VISIBLE);
                    tokBoxElement = TokBoxElement.fromString(intent.getStringExtra(TOKBOX_ELEMENT));
                    if (checkAndRequestPermissions()) {
                        connectSession();
                    }
                    break;
                case STATUS_CALL_REJECTED:
                case STATUS_CALL_CANCELLED:
                case STATUS_CALL_HANGUP:
                    // The sender's element is only compared here; this screen keeps its own
                    // element.
                    TokBoxElement hostElement = TokBoxElement.fromString(intent.getStringExtra(TOKBOX_ELEMENT));
                    Log.d(TAG, "current session id=" + tokBoxElement.SESSION_ID + ",host session id="
                            + hostElement.SESSION_ID);
                    // Status broadcasts about other sessions are ignored. Only a reject, cancel or
                    // hang-up for this screen's session closes it, or a cancel while neither has one.
                    if (TextUtils.equals(tokBoxElement.SESSION_ID, hostElement.SESSION_ID)) {
                        finish();
                    }
                    break;
            }
        }
    };

    private RectF getCorrectPosition(float previousX, float previousY, float inputx, float inputy) {
        RectF finalRect = new RectF();
        Point point = new Point();

        getWindowManager().getDefaultDisplay().getSize(point);

        float finalx = inputx < previousX ? previousX : inputx;
        int direction;
        if (finalx < previousX) {
            direction = -1;
        } else if (finalx == previousX) {
            direction = 0;
        } else {
            direction = 1;
        }

        return finalRect;
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        // Unregistering first keeps late status broadcasts from reaching this screen while it is
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopRinging();
        // mSession stays null when the screen closes before connectSession ran, for example when
        // the callee rejects or the timeout fires.
        if (mSession != null) {
            mSession.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Can run more than once: player is released and cleared so later calls skip it, and the
     * ringtone is only stopped. It runs when the first remote stream arrives and again in
     * onDestroy.
     */
    private void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
            @NonNull int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        // Code 1 is the request code that checkAndRequestPermissions uses. An empty grantResults,
        // as when the request is interrupted, changes nothing and connects nothing.
        if (requestCode == 1) {
            Map<String, Integer> perms = new HashMap<>();
            // Initial
            perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            // Both entries start as granted because checkAndRequestPermissions asks only for the
            // missing ones. For example, if audio was already held and only CAMERA was asked for
            // and denied, the map holds audio granted and camera denied, and the else branch runs.
            perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

            // Fill with results
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "record audio and camera permission granted");
                    connectSession();
                } else {
                    Log.d(TAG, "Some permissions are not granted ask again ");
                    // permission is denied but "never ask again" is not checked, so explain the usage and ask again
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)
                            || ActivityCompat
                            .shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                        // OK and Cancel both ask again. A grant then comes back to this method,
                        // which connects.
                        showDialogOK("Record audio and Camera Permission are required for audio and video call",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            checkAndRequestPermissions();
                                        }
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        checkAndRequestPermissions();
                                    }
                                });
                    }
                    // permission is denied and "never ask again" is checked, so send the user to the app settings
                    else {
                        // OK opens this app's details page in system settings under request code
                        // 1, so returning goes through onActivityResult; Cancel asks again.
                        showDialogOK("Go to settings and enable permissions",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, 1);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkAndRequestPermissions();
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // After returning from the settings page, this checks again: with both granted the call
        // connects, else whatever is still missing is requested.
        if (requestCode == 1) {
            if (checkAndRequestPermissions()) {
                connectSession();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true only when both CAMERA and RECORD_AUDIO are granted. Otherwise it asks for the
     * missing ones, audio listed first, under code 1 and returns false, and the connect happens
     * later from onRequestPermissionsResult or onActivityResult. Callers must call connectSession
     * only on true.
     */
    private boolean checkAndRequestPermissions() {
        int camPerm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int audioPerm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        List<String> neededPerms = new ArrayList<String>();
        if (audioPerm != PackageManager.PERMISSION_GRANTED) {
            neededPerms.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (camPerm != PackageManager.PERMISSION_GRANTED) {
            neededPerms.add(android.Manifest.permission.CAMERA);
        }

        if (!neededPerms.isEmpty()) {
            ActivityCompat.requestPermissions(this, neededPerms
                    .toArray(new String[neededPerms.size()]), 1);
            return false;
        }
        return true;
    }

    @Override
    public void onConnected(final Session session) {
        Log.i(TAG, "Session Connected");
        // Create Publisher
        mPublisher = new Publisher.Builder(this).build();
        mPublisher.setPublisherListener(this);
        // Send Stream to OpenTok
        mSession.publish(mPublisher);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected");
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated");
        // Picks speakerphone for video and the handset earpiece for audio once the local stream is
        // up; the fab shown from then on reflects that mode.
        setSpeakerOn("VIDEO_CALL".equals(tokBoxElement.type));

    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamDestroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "onError." + opentokError.getMessage());
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {

        Log.d(TAG, "call type=" + tokBoxElement.type);
        // Passing null removes every pending callback on the handler, which here is the no-answer
        // finish posted in onCreate.
        handler.removeCallbacksAndMessages(null);
        // Video hides the whole request panel. Audio keeps the panel and its photo, relabels it as
        // ongoing and swaps to the hang-up button.
        if ("VIDEO_CALL".equals(tokBoxElement.type)) {
            viewCallRequest.setVisibility(View.GONE);
            fabHangupCall.setVisibility(View.VISIBLE);
        } else {
            tvLabelCalling.setText(R.string.ongoing_call);
            fabReceiveCall.setVisibility(View.GONE);
            fabEndCall.setVisibility(View.GONE);
            fabHangupCall.setVisibility(View.VISIBLE);
        }
        stopRinging();

        Log.d(TAG, "onStreamReceived");
        // Only the first remote stream is subscribed; later ones arriving while a subscriber
        // exists only repeat the UI changes above. The publisher view added below relies on
        // mPublisher built in onConnected.
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(this, stream).build();
            // Audio calls subscribe without video, so only sound is received.
            if ("VIDEO_CALL".equals(tokBoxElement.type)) {
                mSubscriber.setSubscribeToVideo(true);
            } else {
                mSubscriber.setSubscribeToVideo(false);
            }
            mSession.subscribe(mSubscriber);
            // Each container is cleared before its view is added, so it holds just the current
            // stream's view.
            mSubscriberViewContainer.removeAllViews();
            mSubscriberViewContainer.addView(mSubscriber.getView());

            mPublisherViewContainer.removeAllViews();
            mPublisherViewContainer.addView(mPublisher.getView());
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "onStreamDropped");

        // Any dropped stream ends the screen, with the subscriber and its view cleared first.
        if (mSubscriber != null) {
            mSubscriber = null;

            mSubscriberViewContainer.removeAllViews();
        }
        finish();
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {

        Log.d(TAG, "onError Session." + opentokError.getMessage());

    }

    /**
     * Builds a fresh Session from the element's API key and session id and connects with its
     * token. Results arrive in onConnected or onError, and each call replaces mSession.
     */
    public void connectSession() {
        Log.d(TAG, "connecting session" + tokBoxElement.API_KEY);
        mSession = new Session.Builder(this, tokBoxElement.API_KEY, tokBoxElement.SESSION_ID).build();
        mSession.setSessionListener(this);
        mSession.connect(tokBoxElement.TOKEN);
    }

    @Override
    public void onClick(View v) {
        // The caller sends a cancel and the callee a reject. The screen then closes without
        // waiting for any reply.
        if (v.getId() == R.id.btn_end_call) {
            if (tokBoxElement.isCaller) {
                cancelCall();
            } else {
                reject();
            }
            finish();
        } else if (v.getId() == R.id.btn_receive_call) {
            receiveCall();
        } else if (v.getId() == R.id.btn_hang_up) {
            hangUp();
        } else if (v.getId() == R.id.fab_speaker || v.getId() == R.id.fab_mic) {
            // Both fabs toggle; the visible one shows the current mode.
            setSpeakerOn(!isSpeakerOn());
        }
    }

    /**
     * The fabs' visibility is the only record of the output mode, and isSpeakerOn reads it back.
     */
    private void setSpeakerOn(boolean on) {
        if (on) {
            fabSpeaker.setVisibility(View.VISIBLE);
            fabMic.setVisibility(View.GONE);
            AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
        } else {
            fabSpeaker.setVisibility(View.GONE);
            fabMic.setVisibility(View.VISIBLE);
            AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
        }
    }

    private boolean isSpeakerOn() {
        return fabSpeaker.getVisibility() == View.VISIBLE;
    }

    /**
     * Only the callee can reach this, since only the callee has the receive listener and a
     * ringtone. Acceptance is broadcast before permissions are checked, so it goes out even while
     * a permission prompt is pending.
     */
    private void receiveCall() {
        ringtone.stop();
        tvLabelCalling.setText(R.string.connecting);
        fabReceiveCall.setVisibility(View.GONE);
        Intent intent = new Intent(ACTION_CALL_ACCEPTED);
        intent.putExtra(TOKBOX_ELEMENT, tokBoxElement.toString());
        Log.d(TAG, "sending broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (checkAndRequestPermissions()) {
            connectSession();
        }
    }

    /**
     * Only broadcasts; onClick closes the screen afterwards.
     */
    private void reject() {
        Intent intent = new Intent(ACTION_CALL_REJECTED);
        intent.putExtra(TOKBOX_ELEMENT, tokBoxElement.toString());
        Log.d(TAG, "sending broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only broadcasts; onClick closes the screen afterwards.
     */
    private void cancelCall() {
        Intent intent = new Intent(ACTION_CALL_CANCELLED);
        intent.putExtra(TOKBOX_ELEMENT, tokBoxElement.toString());
        Log.d(TAG, "sending broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Broadcasts the hang-up and closes; onDestroy then disconnects the session.
     */
    private void hangUp() {
        Intent intent = new Intent(ACTION_CALL_HANGUP);
        intent.putExtra(TOKBOX_ELEMENT, tokBoxElement.toString());
        Log.d(TAG, "sending broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to hangup ongoing call?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes does what the screen's shown button does, so the other side is told:
                        // hang up a call in progress, cancel or reject one still ringing. Without
                        // either button (the caller before the session arrives) it runs the default
                        // back handling. The screen finishes; onDestroy then stops ringing and
                        // disconnects the session.
                        if (fabHangupCall.getVisibility() == View.VISIBLE) {
                            hangUp();
                        } else if (fabEndCall.getVisibility() == View.VISIBLE) {
                            TokBoxActivity.this.onClick(fabEndCall);
                        } else {
                            TokBoxActivity.super.onBackPressed();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}

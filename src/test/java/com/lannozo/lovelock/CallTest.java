/*
 * Drives the app's call screens end to end under Robolectric. Each test signs one user in on this
 * device, places or receives an audio or video call, and then checks three things: the screen, the
 * call-status pushes the other user gets, and the rows of the call log. The other side of every
 * call acts only through HTTP requests to /calls and /calls/respond and through an OpenTok session
 * it builds when answering. Pushes are read back from the outbox endpoint. Those addressed to this
 * device are handed to the app with deliverPushes under the Firebase token.
 */
package com.lannozo.lovelock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jallevia.TokBoxActivity;
import com.lannozo.lovelock.activity.ChatActivity;
import com.lannozo.lovelock.sharedpreference.Session;
import com.opentok.android.Publisher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio and video calls between two users of the replacement, and the call log. The app on this
 * device is one of them; the other is another device: it answers over HTTP and joins the call
 * through the OpenTok stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Set in setUp; answer also uses it as the context for the other side's OpenTok session and
     * publisher.
     */
    private Application app;
    /**
     * Both users are signed up again in every setUp, so their ids, tokens and push tokens differ
     * from test to test.
     */
    private AppHost.User ann;
    private AppHost.User bob;

    @Before
    public void setUp() {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The user has granted what the app asks for; the device plays the ringback tone (a minute long).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // Settings.canDrawOverlays then reports true to the app, so no overlay permission stands
        // between a push and the call screen.
        ShadowSettings.setCanDrawOverlays(true);
        // Every media source reports a 60000 ms duration, longer than the 50 s unanswered-call
        // limit tested below, so the tone never ends by itself during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // a place of their own, so that no other test's users fill their decks
        double latitude = Math.random() * 120 - 60;
        // Latitude falls in [-60, 60) and longitude in [-170, 170); for example, a random value of
        // 0.5 gives latitude 0 and longitude 0.
        double longitude = Math.random() * 340 - 170;
        // System.nanoTime makes each push token unique, so pushes for Ann and Bob are never filed
        // under the same token.
        ann = AppHost.signUp("Ann", "F", latitude, longitude, "fcm-ann-" + System.nanoTime());
        bob = AppHost.signUp("Bob", "M", latitude, longitude, "fcm-bob-" + System.nanoTime());
        // Likes go both ways, so Ann and Bob are each other's only match and callFromChat finds
        // exactly one row to open.
        AppHost.http("POST", "/swipe/rightLeft", ann.token, "swipe_type", "LIKE", "user_id", bob.id);
        AppHost.http("POST", "/swipe/rightLeft", bob.token, "swipe_type", "LIKE", "user_id", ann.id);
    }

    @Test
    public void videoCallFromTheChatRingsConnectsWhenAnsweredAndEndsWhenTheCalleeHangsUp() throws Exception {
        Activity main = signIn(ann);
        Activity call = callFromChat(main, R.id.btn_video_call);

        assertTrue(call instanceof TokBoxActivity);
        assertTrue(AppHost.texts(call).contains("Bob"));
        assertTrue(AppHost.texts(call).contains(call.getString(R.string.calling)));
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_end_call).getVisibility());
        // The call push to Bob carries the session id that his answer and his hang-up must both
        // quote.
        JSONObject push = lastPush(bob, "call");
        assertEquals("VIDEO_CALL", push.getString("call_type"));
        assertEquals(ann.id, push.getString("creator_id"));

        // Bob accepts over HTTP and joins the OpenTok session; only after that does the ringing
        // view give way to the in-call controls.
        com.opentok.android.Session bobSession = answer(bob, push.getString("session_id"));
        assertEquals(View.GONE, call.findViewById(R.id.view_call_request).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_hang_up).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.fab_speaker).getVisibility());

        // Bob leaves the session, then reports HANG_UP; it is the push of that status, delivered
        // to this device's token, that finishes Ann's screen.
        bobSession.disconnect();
        respond(bob, push.getString("session_id"), "HANG_UP");
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());
        assertTrue(call.isFinishing());
        AppHost.close(call);
    }

    @Test
    public void pushedAudioCallIsAnsweredOnTheCalleesScreenAndHungUpThere() throws Exception {
        Activity main = signIn(bob);
        // Ann calls over HTTP, and nothing shows on Bob's device until incomingCall delivers the
        // pushes.
        String sessionId = callOverHttp(ann, bob, "AUDIO_CALL");
        Activity call = incomingCall(main);
        assertTrue(AppHost.texts(call).contains("Ann"));
        assertTrue(AppHost.texts(call).contains(call.getString(R.string.incoming)));

        // Receiving on this screen sends ACCEPTED to the server, which pushes it to Ann as a
        // call_status.
        call.findViewById(R.id.btn_receive_call).performClick();
        AppHost.settle();
        assertEquals("ACCEPTED", lastPush(ann, "call_status").getString("status"));
        // Ann then joins the session as the caller's device would, and the screen switches to its
        // ongoing-call text.
        answer(ann, sessionId);
        assertTrue(AppHost.texts(call).contains(call.getString(R.string.ongoing_call)));
        assertEquals(View.VISIBLE, call.findViewById(R.id.fab_mic).getVisibility());

        call.findViewById(R.id.btn_hang_up).performClick();
        AppHost.settle();
        assertTrue(call.isFinishing());
        AppHost.close(call);
        // Exactly one HANG_UP reaches Ann, so the hang-up is reported once even though the screen
        // also finishes afterwards.
        assertEquals(1, statuses(ann, "HANG_UP"));
        List<String> rows = callLog(main);
        assertEquals(1, rows.size());
        // Rows are built by textsOf in the order name, type and status, length, date, so the row
        // starts with the caller, the call type and the accepted status.
        assertTrue(rows.get(0), rows.get(0).startsWith("Ann " + main.getString(R.string.audio_call)
                + ", " + main.getString(R.string.call_accepted)));
    }

    @Test
    public void calleeRejectsThePushedCall() throws Exception {
        Activity main = signIn(bob);
        callOverHttp(ann, bob, "VIDEO_CALL");
        Activity call = incomingCall(main);

        // On an incoming call the end button rejects; on an outgoing one it cancels, as the tests
        // below show.
        call.findViewById(R.id.btn_end_call).performClick();
        AppHost.settle();

        assertTrue(call.isFinishing());
        AppHost.close(call);
        assertEquals("REJECTED", lastPush(ann, "call_status").getString("status"));
        // A rejected call still leaves exactly one row in Bob's call log.
        List<String> rows = callLog(main);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains(main.getString(R.string.call_rejected)));
    }

    @Test
    public void callerSwitchesTheSpeakerHangsUpAndTheCallIsListed() throws Exception {
        Activity main = signIn(ann);
        Activity call = callFromChat(main, R.id.btn_audio_call);
        String sessionId = lastPush(bob, "call").getString("session_id");
        answer(bob, sessionId);
        assertEquals(View.VISIBLE, call.findViewById(R.id.fab_mic).getVisibility());

        // fab_mic and fab_speaker swap places: tapping whichever one is shown hides it and shows
        // the other.
        call.findViewById(R.id.fab_mic).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.fab_speaker).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.fab_mic).getVisibility());
        call.findViewById(R.id.fab_speaker).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.fab_mic).getVisibility());

        call.findViewById(R.id.btn_hang_up).performClick();
        AppHost.settle();
        assertTrue(call.isFinishing());
        AppHost.close(call);
        // Ann's hang-up reaches Bob as exactly one HANG_UP status.
        assertEquals(1, statuses(bob, "HANG_UP"));
        List<String> rows = callLog(main);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Bob " + main.getString(R.string.audio_call)));
    }

    @Test
    public void callerCancelsBeforeTheAnswerAndTheLogListsTheNewestFirst() throws Exception {
        Activity main = signIn(ann);
        // A button of 0 stops at the chat, so the loop can press both call buttons from the same
        // chat screen.
        Activity chat = callFromChat(main, 0);
        for (int button : new int[]{R.id.btn_video_call, R.id.btn_audio_call}) {
            chat.findViewById(button).performClick();
            // follow(chat) returns the call screen that the button opened.
            Activity call = AppHost.follow(chat);
            call.findViewById(R.id.btn_end_call).performClick();
            AppHost.settle();
            assertTrue(call.isFinishing());
            AppHost.close(call);
            // Ending before any answer sends CANCELLED, not HANG_UP; lastPush checks the newest
            // status after each of the two calls.
            assertEquals("CANCELLED", lastPush(bob, "call_status").getString("status"));
        }

        List<String> rows = callLog(main);
        // Two calls give two rows, and the audio call placed last comes first.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Bob " + main.getString(R.string.audio_call)));
        assertTrue(rows.get(1), rows.get(1).startsWith("Bob " + main.getString(R.string.video_call)));
    }

    @Test
    public void calleesScreenClosesWhenTheCallerCancels() throws Exception {
        Activity main = signIn(bob);
        String sessionId = callOverHttp(ann, bob, "VIDEO_CALL");
        Activity call = incomingCall(main);

        // Ann withdraws the call over HTTP; delivering the resulting push to this device finishes
        // Bob's incoming screen without any click.
        respond(ann, sessionId, "CANCELLED");
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());

        assertTrue(call.isFinishing());
    }

    @Test
    public void backWhileRingingCancelsOrRejectsAsTheEndButtonDoes() throws Exception {
        Activity main = signIn(ann);
        Activity call = callFromChat(main, R.id.btn_video_call);
        // On the caller's ringing screen, back followed by Yes sends CANCELLED to Bob.
        back(call);
        assertEquals(1, statuses(bob, "CANCELLED"));

        // Ann's same main screen now receives a call from Bob; back on this incoming screen
        // reaches Bob as REJECTED.
        callOverHttp(bob, ann, "AUDIO_CALL");
        back(incomingCall(main));
        assertEquals(1, statuses(bob, "REJECTED"));
    }

    @Test
    public void calleeAllowsTheCallOnTheSettingsPageAndItConnects() throws Exception {
        Activity main = signIn(bob);
        String sessionId = callOverHttp(ann, bob, "AUDIO_CALL");
        Activity call = incomingCall(main);
        // Permissions are withdrawn only after the screen has opened, so it is the receive click
        // that meets the refusal.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        call.findViewById(R.id.btn_receive_call).performClick();
        // refused for good: the screen offers the app's settings page, where the user allows both
        call.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Yes in the dialog that follows the refusal leads to the app's details page in Settings.
        yes();
        AppHost.settle();
        // The screen may start other activities for result first; the loop skips them until it
        // reaches the settings intent.
        ShadowActivity.IntentForResult settings;
        do settings = shadowOf(call).getNextStartedActivityForResult();
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.intent.getAction()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Returning from Settings gives RESULT_CANCELED, but the grants are now in place, and the
        // screen goes on with the call, as the ongoing text below shows.
        shadowOf(call).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        answer(ann, sessionId);
        assertTrue(AppHost.texts(call).contains(call.getString(R.string.ongoing_call)));
    }

    @Test
    public void unansweredCallGivesUpAfterFiftySeconds() {
        Activity call = callFromChat(signIn(ann), R.id.btn_video_call);

        // 49 s of idle time leaves the screen open, and one more second reaches 50 s and finishes
        // it, which pins the limit to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertFalse(call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
        AppHost.close(call);
    }

    @Test
    public void callThatTheServerRefusesClosesTheCallScreen() throws Exception {
        Activity main = signIn(ann);
        // The _method field makes this POST act as a hard DELETE of Bob's account, so the server
        // refuses any call to him.
        AppHost.http("POST", "/users/me", bob.token, "_method", "DELETE", "delType", "HARD");

        Activity screen = callFromChat(main, R.id.btn_video_call);

        // the call screen opened, then closed on the server's refusal
        assertEquals(ChatActivity.class, screen.getClass());

        // so it does on an answer without the call's data
        AppHost.answer("{}", "/calls");
        screen.findViewById(R.id.btn_video_call).performClick();
        // With the empty answer, follow again ends on the chat rather than a call screen.
        assertEquals(ChatActivity.class, AppHost.follow(screen).getClass());
    }

    /**
     * Stores the token as LoginActivity does, then launches the app.
     */
    private Activity signIn(AppHost.User user) {
        // The session is stored before launch, so the app starts already signed in as this user.
        AppHost.keepSession(user);
        Activity main = AppHost.follow(AppHost.launchApp());
        AppHost.settle();
        return main;
    }

    /**
     * Opens the chat with the one match from the matches page and presses a call button (0: none).
     */
    private Activity callFromChat(Activity main, int button) {
        // chat_messsage opens the matches page; its list holds the single match made in setUp, at
        // child 0.
        main.findViewById(R.id.chat_messsage).performClick();
        AppHost.settle();
        ((RecyclerView) main.findViewById(R.id.recyclerViewMessageList)).getChildAt(0).performClick();
        Activity chat = AppHost.follow(main);
        if (button == 0) return chat;
        chat.findViewById(button).performClick();
        return AppHost.follow(chat);
    }

    /**
     * The back key on the call screen, and Yes in the dialog it asks.
     */
    private static void back(Activity call) {
        call.onBackPressed();
        yes();
        AppHost.settle();
        // Both the caller's and the callee's screens must be finishing once Yes is pressed.
        assertTrue(call.isFinishing());
        AppHost.close(call);
    }

    /**
     * Takes the most recent dialog shown anywhere, so it must be called right after the action
     * that opens the dialog.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Hands this device's pushes to the app; the incoming call opens its screen.
     */
    private Activity incomingCall(Activity main) {
        // The pushes for this device's Firebase token are delivered; the incoming-call push makes
        // main start the call screen, which follow returns.
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());
        return AppHost.follow(main);
    }

    /**
     * The other device places a call; returns its session id.
     */
    private static String callOverHttp(AppHost.User from, AppHost.User to, String type) throws JSONException {
        // Returns data.session_id from the reply; a body without data makes getJSONObject throw
        // JSONException.
        AppHost.Response response = AppHost.http("POST", "/calls", from.token, "recipient_user_id", to.id, "type", type);
        return new JSONObject(response.body).getJSONObject("data").getString("session_id");
    }

    /**
     * The other device answers: it reports the answer and joins the call with its camera on.
     */
    private com.opentok.android.Session answer(AppHost.User user, String sessionId) {
        // The answer is reported first; then the session connects with a fixed key and token and
        // publishes a stream, which is what the call screen sees as the remote side.
        respond(user, sessionId, "ACCEPTED");
        com.opentok.android.Session session = new com.opentok.android.Session.Builder(app, "key", sessionId).build();
        session.connect("token");
        session.publish(new Publisher.Builder(app).build());
        AppHost.settle();
        return session;
    }

    private static void respond(AppHost.User user, String sessionId, String status) {
        // The server turns the reported status into a call_status push to the other party, which
        // statuses and lastPush read back.
        AppHost.http("POST", "/calls/respond", user.token, "status", status, "session_id", sessionId);
    }

    /**
     * The rows of the call-log page, each as its texts joined by spaces.
     */
    private static List<String> callLog(Activity main) {
        // R.id.call opens the call-log page; its rows load asynchronously, so they are read only
        // after at least one appears, waiting up to 5 s.
        main.findViewById(R.id.call).performClick();
        RecyclerView list = main.findViewById(R.id.rv_call_log);
        AppHost.waitFor(() -> list.getChildCount() > 0, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" ", textsOf(list.getChildAt(i))));
        }
        return rows;
    }

    private static List<String> textsOf(View row) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.tv_name, R.id.tv_type_status, R.id.tv_length, R.id.tv_date}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * The data of the pushes of one type sent to a user, oldest first.
     */
    private static List<JSONObject> pushes(AppHost.User to, String type) throws JSONException {
        // The outbox holds pushes for every user; each entry's user_id and data.type select the
        // wanted ones, in outbox order.
        JSONArray outbox = new JSONArray(AppHost.http("GET", AppHost.BASE + "/outbox?kind=push", null).body);
        List<JSONObject> pushes = new ArrayList<>();
        for (int i = 0; i < outbox.length(); i++) {
            JSONObject entry = outbox.getJSONObject(i);
            JSONObject data = entry.getJSONObject("data");
            if (to.id.equals(entry.getString("user_id")) && type.equals(data.getString("type"))) pushes.add(data);
        }
        return pushes;
    }

    private static JSONObject lastPush(AppHost.User to, String type) throws JSONException {
        List<JSONObject> pushes = pushes(to, type);
        // With no matching push, get(-1) throws IndexOutOfBoundsException, which fails the test.
        return pushes.get(pushes.size() - 1);
    }

    private static int statuses(AppHost.User to, String status) throws JSONException {
        int count = 0;
        // Only call_status pushes with the given status are counted, so a test can check that a
        // status was sent exactly once.
        for (JSONObject push : pushes(to, "call_status")) {
            if (status.equals(push.getString("status"))) count++;
        }
        return count;
    }
}

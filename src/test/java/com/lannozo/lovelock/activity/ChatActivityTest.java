/*
 * Exercises the chat screen under Robolectric, with the other user acting through HTTP calls. It
 * covers history paging, the result the chat hands back to the screen that started it, sending
 * text, voice and file messages, incoming pushes, and messages written while offline. Users,
 * matches and the matches page come from MatchFragmentTest's static helpers. openChat and the deck
 * tests keep the starting intent in the field started, so back can pass the chat's result to main.
 * What reached the server is checked with conversation, and setOnline swaps the app's Volley queue
 * by reflection to take the app offline and back.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.NoCache;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.utility.AppFeature;
import com.lannozo.lovelock.utility.MyVolleyRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.badge;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.match;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.onDatabaseThread;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.openApp;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.openMatches;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.row;
import static com.lannozo.lovelock.fragment.viewpager.MatchFragmentTest.signUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat, opened from the places that start it (a match row, a notification, the deck's match
 * dialog and its direct-message button; a thread row in MatchFragmentTest): history, the results
 * its callers read, sending in the three encodings, incoming messages, messages written offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Set by openChat and the direct-message test; back needs it to deliver the chat's result to
     * main.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void historyPageByPageWithDateHeaderAndNewMessageMarker() {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        // 25 messages from Bob give a first page of 20, plus a second page of 5 once the list is
        // scrolled to the top.
        for (int i = 1; i <= 25; i++) {
            AppHost.http("POST", "/fcm/users/message", bob.token, "recipient_id", ann.id, "message", "m" + i);
        }
        Activity main = openMatches(ann);
        ChatActivity chat = openChat(main, "Bob");

        RecyclerView list = chat.findViewById(R.id.chat_message_recycler_view);
        // Only the newest 20 load at first: 25 - 20 = 5 are held back, so m6 to m25 are shown.
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(AppHost.texts(chat).contains("m25"));
        assertTrue(chat.findViewById(R.id.cv_header_chat_time).isShown());

        // A large upward scroll reaches the top and loads the next page; a second scroll brings
        // m1, the oldest, into view.
        list.scrollBy(0, -100000);
        AppHost.settle();
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollBy(0, -100000);
        assertTrue(AppHost.texts(chat).contains("m1"));

        // A message that arrives while the list is scrolled up shows the new-message marker;
        // scrolling to the bottom shows m26 and hides the marker.
        AppHost.http("POST", "/fcm/users/message", bob.token, "recipient_id", ann.id, "message", "m26");
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());
        assertTrue(chat.findViewById(R.id.view_new_message).isShown());
        chat.findViewById(R.id.fab_scroll_to_bottom).performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(chat).contains("m26"));
        assertFalse(chat.findViewById(R.id.view_new_message).isShown());

        // The matches row keeps its unread badge of 1 until the chat returns RESULT_OK, after
        // which the badge is hidden.
        assertEquals("1", badge(main, R.id.recyclerViewMessageList, "Bob").getText().toString());
        back(main, chat);
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertFalse(badge(main, R.id.recyclerViewMessageList, "Bob").isShown());
    }

    @Test
    public void notificationOfANewMessageOpensTheChatWithItsSender() {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        openMatches(ann);
        AppHost.http("POST", "/fcm/users/message", bob.token, "recipient_id", ann.id, "message", "Are you free tonight?");
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());

        Application app = RuntimeEnvironment.getApplication();
        // The first posted notification's content intent opens main, which then starts the chat;
        // each is started through AppHost.start.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Activity main = AppHost.start(shadowOf(notification.contentIntent).getSavedIntent());
        ChatActivity chat = AppHost.start(shadowOf(main).getNextStartedActivity());

        assertTrue(AppHost.texts(chat).contains("Bob"));
        assertTrue(AppHost.texts(chat).contains("Are you free tonight?"));
    }

    @Test
    public void matchDialogOfTheDeckOpensTheChat() {
        // The random latitude keeps these users off other tests' decks; longitude 10 also keeps
        // them apart from the direct-message test's users at 20.
        double latitude = Math.random() * 120 - 60;
        AppHost.User ann = AppHost.signUp("Ann", "F", latitude, 10, null);
        AppHost.User bob = AppHost.signUp("Bob", "M", latitude, 10, null);
        // Bob has already liked Ann, so Ann's like below makes a match and brings up the match
        // dialog.
        AppHost.http("POST", "/swipe/rightLeft", bob.token, "swipe_type", "LIKE", "user_id", ann.id);
        Activity main = openApp(ann);

        main.findViewById(R.id.like_btn).performClick();
        AppHost.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_msg).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(bob.id, intent.getStringExtra("user_id"));
        assertTrue(intent.hasExtra("matched_date"));
        ChatActivity chat = AppHost.start(intent);

        assertTrue(AppHost.texts(chat).contains("Bob"));
    }

    @Test
    public void directMessageFromTheDeckAnswersOnceTheServerTookIt() {
        double latitude = Math.random() * 120 - 60;
        AppHost.User ann = AppHost.signUp("Ann", "F", latitude, 20, null);
        AppHost.User carl = AppHost.signUp("Carl", "M", latitude, 20, null);
        Activity main = openApp(ann);

        // The top card's button; an ad card after it has one too, hidden.
        shown(main.getWindow().getDecorView(), R.id.btn_dm).performClick();
        // The deck starts the chat for a result, with DIRECT_MESSAGING set on the intent.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("DIRECT_MESSAGING", false));
        ChatActivity chat = AppHost.start(started.intent);
        chat.<EditText>findViewById(R.id.message_body).setText("Hi Carl");
        chat.findViewById(R.id.send_btn).performClick();
        // Waits up to 20 s for the "sending" mark to leave the screen, that is, for the server to
        // have taken the message.
        assertTrue(AppHost.waitFor(() -> !String.join(" ", AppHost.texts(chat)).contains("sending"), 20000));
        back(main, chat);

        // The chat answers RESULT_OK with no data, and Carl's view of the thread holds Ann's one
        // message.
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertNull(shadowOf(chat).getResultIntent());
        assertEquals(1, conversation(carl, ann).length());
        assertEquals(2, AppFeature.getInstance(main).getRemaining("DIRECT_MESSAGING"));
    }

    @Test
    public void textVoiceAndFileReachTheOtherUser() throws Exception {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        Activity main = openMatches(ann);
        ChatActivity chat = openChat(main, "Bob");

        chat.<EditText>findViewById(R.id.message_body).setText("Hi Bob");
        chat.findViewById(R.id.send_btn).performClick();
        // Each send is awaited on the server side, counting Bob's view of the thread, before the
        // next one starts, so the thread's order is known.
        assertTrue(AppHost.waitFor(() -> conversation(bob, ann).length() == 1, 20000));

        View record = chat.findViewById(R.id.btn_record);
        // Pressing the record button down starts a recording, which sets the activity's voiceFile.
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Robolectric's recorder writes nothing: the bytes go where the recorder would write them.
        byte[] voice = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
        // voiceFile is private, so it is read by reflection; it must already name a file after
        // ACTION_DOWN, or the cast and write below fail.
        Field voiceFile = ChatActivity.class.getDeclaredField("voiceFile");
        voiceFile.setAccessible(true);
        Files.write(((File) voiceFile.get(chat)).toPath(), voice);
        // The press is held for 2 s of main-looper time before the release sends the clip.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(AppHost.waitFor(() -> conversation(bob, ann).length() == 2, 20000));

        chat.findViewById(R.id.btn_attach_file).performClick();
        File picked = new File(chat.getExternalFilesDir(null), "notes.txt");
        Files.write(picked.toPath(), "see you at six".getBytes());
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(AppHost.waitFor(() -> conversation(bob, ann).length() == 3, 20000));

        // The thread lists the newest first: index 0 is the file, 1 the voice message and 2 the
        // text.
        JSONArray thread = conversation(bob, ann);
        assertEquals("FILE", thread.getJSONObject(0).getString("type"));
        // For file and voice messages, message_body is a URL, and its downloaded bytes must equal
        // the bytes that were sent.
        assertArrayEquals("see you at six".getBytes(), download(thread.getJSONObject(0).getString("message_body")));
        assertEquals("VOICE", thread.getJSONObject(1).getString("type"));
        assertArrayEquals(voice, download(thread.getJSONObject(1).getString("message_body")));
        assertEquals("Hi Bob", thread.getJSONObject(2).getString("message_body"));
        assertTrue(AppHost.waitFor(() -> !String.join(" ", AppHost.texts(chat)).contains("sending"), 20000));
    }

    @Test
    public void incomingTextAndVoiceShowInTheOpenChat() throws Exception {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        Activity main = openMatches(ann);
        ChatActivity chat = openChat(main, "Bob");

        AppHost.http("POST", "/fcm/users/message", bob.token, "recipient_id", ann.id, "message", "Hello Ann");
        // Text first, then voice, both pushed before delivery; the list shows them in that order,
        // so the voice message is child 1 with its play button.
        sendVoice(bob, ann);
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());

        RecyclerView list = chat.findViewById(R.id.chat_message_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(AppHost.texts(chat).contains("Hello Ann"));
        assertTrue(list.getChildAt(1).findViewById(R.id.btn_play_voice).isShown());
    }

    @Test
    public void messageWrittenOfflineIsSentWhenTheConnectionIsBack() throws Exception {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        Activity main = openMatches(ann);
        ChatActivity chat = openChat(main, "Bob");

        // setOnline(null) returns the working queue, which is kept so the connection can be given
        // back later.
        RequestQueue queue = setOnline(null);
        chat.<EditText>findViewById(R.id.message_body).setText("Are you there?");
        chat.findViewById(R.id.send_btn).performClick();
        AppHost.settle();
        // Offline, the message stays marked "sending" and the server holds none.
        assertTrue(AppHost.texts(chat).toString(), String.join(" ", AppHost.texts(chat)).contains("sending"));
        assertEquals(0, conversation(bob, ann).length());

        // Giving the queue back and announcing connectivity sends the pending message, after which
        // no pending row is left in the database.
        setOnline(queue);
        assertTrue(AppHost.waitFor(() -> !String.join(" ", AppHost.texts(chat)).contains("sending"), 20000));
        assertEquals(1, conversation(bob, ann).length());
        assertEquals(0, (int) onDatabaseThread(() -> AppDatabase.getInstance(chat).newMessageDao().getPendingMessages(ann.id).size()));
    }

    private ChatActivity openChat(Activity main, String name) {
        // The started intent is kept in started so that back can later deliver the chat's result.
        row(main, R.id.recyclerViewMessageList, name).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        return AppHost.start(started.intent);
    }

    /**
     * The chat's back button, and its result handed to the screen that started it.
     */
    private void back(Activity main, ChatActivity chat) {
        chat.findViewById(R.id.back_arrow_btn).performClick();
        // The chat's result code and intent are handed to main by hand, together with the intent
        // that started the chat.
        shadowOf(main).receiveResult(started.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        AppHost.settle();
    }

    /**
     * Offline (queue null): no active network, and the app's requests fail as with no connection;
     * online: the network and the app's queue given back. Returns the app's queue.
     */
    public static RequestQueue setOnline(RequestQueue queue) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With queue null the active network becomes null; otherwise it is set to a connected
        // Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(queue == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // MyVolleyRequest keeps its queue in the private field mRequestQueue, which is replaced
        // here by reflection.
        Field field = MyVolleyRequest.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        MyVolleyRequest volley = MyVolleyRequest.getInstance(app);
        RequestQueue current = (RequestQueue) field.get(volley);
        if (queue == null) {
            // Every request on the offline queue fails with ConnectException, as on a device with
            // no connection; NoCache keeps cached replies from answering in its place.
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
                @Override
                public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                    throw new ConnectException("no network");
                }
            }));
            // The offline queue is started so that its requests run and fail rather than wait.
            queue.start();
        } else {
            // Going online stops the failing queue that is current before the saved queue takes
            // its place.
            current.stop();
        }
        field.set(volley, queue);
        // The broadcast comes after the swap, so whatever the app sends in response goes through
        // the new queue.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
        // Returns the queue that was replaced: the offline call hands back the working queue, and
        // the online call the failing one.
        return current;
    }

    /**
     * Searches depth first for the first view with this id that is shown, or returns null, in
     * which case the caller's click throws NullPointerException.
     */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    public static JSONArray conversation(AppHost.User viewer, AppHost.User other) {
        try {
            // Reads the thread with other as viewer sees it; any failure is rethrown unchecked, so
            // waitFor's lambdas can call this without handling a checked exception.
            return new JSONObject(AppHost.http("GET", "/fcm/message/" + other.id, viewer.token).body).getJSONArray("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] download(String url) throws IOException {
        // Reads the whole body at the URL, and try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A voice message sent over HTTP as a multipart form, as the other user's app sends it.
     */
    private static void sendVoice(AppHost.User from, AppHost.User to) throws IOException {
        String boundary = "b0undary";
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.API + "/fcm/users/message").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + from.token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Three parts: recipient_id, type VOICE, and message as a file v.m4a of type audio/mp4
        // whose content is the five bytes "voice"; the final boundary ends with two dashes.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"recipient_id\"\r\n\r\n" + to.id + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nVOICE\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\"; filename=\"v.m4a\"\r\n"
                + "Content-Type: audio/mp4\r\n\r\nvoice\r\n--" + boundary + "--\r\n";
        connection.getOutputStream().write(body.getBytes());
        // Reading the response code sends the request, and anything other than 201 fails the test.
        assertEquals(201, connection.getResponseCode());
    }
}

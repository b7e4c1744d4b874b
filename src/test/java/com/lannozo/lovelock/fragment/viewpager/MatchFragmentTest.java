/*
 * Robolectric tests that drive the matches page, each starting a new process. Users are created,
 * matched and made to write to each other over HTTP through AppHost. The viewer's session is
 * stored, the app is launched and the matches tab is tapped. Then the lists, unread badges,
 * long-press menu and Room cache are checked. The public static helpers signUp, match,
 * openMatches, openApp, row, badge and onDatabaseThread can be reused by other tests. openMatches
 * builds on openApp's setup. row and badge only find rows the RecyclerView currently has as
 * laid-out children.
 */
package com.lannozo.lovelock.fragment.viewpager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.ChatActivity;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.database.MatchUser;
import com.lannozo.lovelock.sharedpreference.AppPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static com.lannozo.lovelock.activity.ChatActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The matches page (page 2 of MainActivity): matches, direct-message threads, unread badges,
 * unmatch. The viewer's token is stored in Session as LoginActivity stores it; the other users act
 * over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchFragmentTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void matchesFromTheCacheThenFromTheServerPageByPage() throws Exception {
        AppHost.User ann = signUp("Ann", "F");
        // Makes 21 matches, one more than the 20 rows the first page shows, so the 21st can only
        // arrive with page 2. The names run from 'Match A' to 'Match U' ('A' + 20).
        for (int i = 0; i < 21; i++) {
            match(ann, signUp("Match " + (char) ('A' + i), "M"));
        }
        // A match of an earlier session, gone from the server since.
        onDatabaseThread(() -> AppDatabase.getInstance(RuntimeEnvironment.getApplication()).matchUserDao()
                .insert(new MatchUser("999999", "2020-01-01 00:00:00", "Old Match", null)));

        Activity main = openMatches(ann);

        RecyclerView list = main.findViewById(R.id.recyclerViewMessageList);
        assertEquals(20, list.getAdapter().getItemCount());
        // firstName asks the server which user heads page 1, so the check follows the backend's
        // own order rather than a fixed name.
        assertNotNull(row(main, R.id.recyclerViewMessageList, firstName(ann, 1)));
        // The cache must hold exactly the 20 users of the first server page, with the locally
        // inserted old entry gone.
        List<MatchUser> cached = onDatabaseThread(() -> AppDatabase.getInstance(RuntimeEnvironment.getApplication()).matchUserDao().getAll());
        assertEquals(20, cached.size());
        for (MatchUser user : cached) assertFalse(user.getUserId().equals("999999"));

        // Page 2 fails offline: the loaded matches stay shown, and the next scroll asks for it again.
        RequestQueue queue = setOnline(null);
        // Scrolling far past the end while offline asks for page 2 and fails. The list must stay
        // visible with its 20 rows.
        list.scrollBy(0, 100000);
        AppHost.settle();
        assertTrue(list.isShown());
        assertEquals(20, list.getAdapter().getItemCount());
        setOnline(queue);
        // Scrolls back a little first so the next scroll to the end is a fresh move. With the
        // queue restored the retry brings the 21st row (20 + 1).
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        AppHost.settle();
        assertEquals(21, list.getAdapter().getItemCount());
        // One more scroll to the end lays out the page-2 row, whose name firstName(ann, 2) reads
        // from the server.
        list.scrollBy(0, 100000);
        AppHost.settle();
        assertNotNull(row(main, R.id.recyclerViewMessageList, firstName(ann, 2)));
    }

    /**
     * Reads display_name of the first entry in the viewer's match page. A missing data field or an
     * empty page makes the JSON calls throw, failing the test.
     */
    private static String firstName(AppHost.User viewer, int page) throws Exception {
        return new JSONObject(AppHost.http("GET", "/swipe/match?page=" + page, viewer.token).body)
                .getJSONArray("data").getJSONObject(0).getString("display_name");
    }

    @Test
    public void directMessageThreadsBesideNoMatches() {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User carl = signUp("Carl", "M");
        AppHost.User dan = signUp("Dan", "M");
        // Carl writes to Ann without a match, which gives him a row in the direct-message list.
        // 201 is the status expected for a sent message.
        assertEquals(201, AppHost.http("POST", "/fcm/users/message", carl.token, "recipient_id", ann.id, "message", "Hello").status);

        Activity main = openMatches(ann);

        // With no matches the empty-state panel shows, with the direct-message label and list
        // beside it. Dan, who has not written yet, has no row.
        assertTrue(main.findViewById(R.id.rl_no_matches).isShown());
        assertTrue(main.findViewById(R.id.tv_direct_msg_label).isShown());
        assertNotNull(row(main, R.id.rv, "Carl"));
        assertNull(row(main, R.id.rv, "Dan"));

        assertEquals(201, AppHost.http("POST", "/fcm/users/message", dan.token, "recipient_id", ann.id, "message", "Hi").status);
        // The refresh button reloads the threads. Dan's newer message must put his thread at child
        // 0, above Carl's.
        main.findViewById(R.id.btnRefresh).performClick();
        AppHost.settle();
        RecyclerView threads = main.findViewById(R.id.rv);
        assertEquals("Dan", ((TextView) threads.getChildAt(0).findViewById(R.id.user_name)).getText().toString());

        row(main, R.id.rv, "Dan").performClick();
        // The click records a ChatActivity intent; AppHost.start starts it. The chat must show
        // Dan's name and his message.
        ChatActivity chat = AppHost.start(shadowOf(main).getNextStartedActivity());
        assertTrue(AppHost.texts(chat).contains("Dan"));
        assertTrue(AppHost.texts(chat).contains("Hi"));
    }

    @Test
    public void newMessageRaisesTheUnreadBadgeUntilTheChatOpens() {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        AppHost.User carl = signUp("Carl", "M");
        match(ann, bob);
        // Carl has no match with Ann, so his badge lives in the direct-message list (R.id.rv),
        // while Bob's is in the matches list.
        AppHost.http("POST", "/fcm/users/message", carl.token, "recipient_id", ann.id, "message", "Hello");
        Activity main = openMatches(ann);
        assertFalse(badge(main, R.id.recyclerViewMessageList, "Bob").isShown());

        AppHost.http("POST", "/fcm/users/message", bob.token, "recipient_id", ann.id, "message", "One");
        AppHost.http("POST", "/fcm/users/message", bob.token, "recipient_id", ann.id, "message", "Two");
        AppHost.http("POST", "/fcm/users/message", carl.token, "recipient_id", ann.id, "message", "Again");
        // The pushes go to the device's instance-id token. Bob's two messages give "2". Carl's
        // badge reads "1", so his "Hello" sent before the page opened is not counted.
        AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken());

        assertEquals("2", badge(main, R.id.recyclerViewMessageList, "Bob").getText().toString());
        assertEquals("1", badge(main, R.id.rv, "Carl").getText().toString());

        // Opening Bob's chat must hide his badge; settle lets the click's work finish before the
        // check.
        row(main, R.id.recyclerViewMessageList, "Bob").performClick();
        AppHost.settle();
        assertFalse(badge(main, R.id.recyclerViewMessageList, "Bob").isShown());
    }

    @Test
    public void unmatchFromTheLongPressMenu() throws Exception {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        Activity main = openMatches(ann);

        menu(main, "Bob", R.id.unmatch);
        AppHost.settle();
        // Waits up to 20000 ms for the empty-state panel. Then the server's page 1 and the cached
        // matches must both be empty.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.rl_no_matches).isShown(), 20000));
        assertEquals("[]", new JSONObject(AppHost.http("GET", "/swipe/match?page=1", ann.token).body).getJSONArray("data").toString());
        assertTrue(onDatabaseThread(() -> AppDatabase.getInstance(RuntimeEnvironment.getApplication()).matchUserDao().getAll()).isEmpty());
    }

    @Test
    public void reportAndUnmatchKeepToTheirUserWhenAMatchIsAddedOnTop() throws Exception {
        AppHost.User ann = signUp("Ann", "F");
        AppHost.User bob = signUp("Bob", "M");
        match(ann, bob);
        Activity main = openMatches(ann);
        // Finds the MatchFragment among the activity's support fragments so addNewMatch can be
        // called directly. If none is found it stays null and the later calls throw.
        MatchFragment fragment = null;
        for (Fragment page : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (page instanceof MatchFragment) fragment = (MatchFragment) page;
        }

        // The deck adds a match on top while the report dialog is open, then while the unmatch is pending.
        menu(main, "Bob", R.id.report_user);
        // The report dialog is the latest AlertDialog; a reason is picked before confirming.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.rb_report_reason1).performClick();
        // Carl is added on top between picking a reason and confirming. The success toast shows
        // the report still went through for the row that was long-pressed.
        fragment.addNewMatch(new MatchUser("999999", "2020-01-01 00:00:00", "Carl", null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(main.getString(R.string.reported_user_successfully), ShadowToast.getTextOfLatestToast());
        menu(main, "Bob", R.id.unmatch);
        // Dan is added while the unmatch is pending. Bob's row must go and Dan's stay, leaving 2
        // cached matches: Carl and Dan.
        fragment.addNewMatch(new MatchUser("999998", "2020-01-01 00:00:00", "Dan", null));
        assertTrue(AppHost.waitFor(() -> row(main, R.id.recyclerViewMessageList, "Bob") == null, 20000));
        assertNotNull(row(main, R.id.recyclerViewMessageList, "Dan"));
        assertEquals(2, onDatabaseThread(() -> AppDatabase.getInstance(main).matchUserDao().getAll()).size());
    }

    /**
     * Long-presses the named row, then calls the latest popup menu's click listener with the
     * chosen item instead of tapping the menu. If the name has no laid-out row, row returns null
     * and the long-press throws.
     */
    private static void menu(Activity main, String name, int item) {
        row(main, R.id.recyclerViewMessageList, name).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * A complete user at a place of its own, so that no other test's users reach its deck.
     */
    public static AppHost.User signUp(String name, String gender) {
        // Latitude is drawn from [-60, 60) and longitude from [-150, 150), so two users from
        // different calls rarely share a spot.
        return AppHost.signUp(name, gender, Math.random() * 120 - 60, Math.random() * 300 - 150, null);
    }

    /**
     * Both like each other, so the backend makes the match.
     */
    public static void match(AppHost.User a, AppHost.User b) {
        // Each like must answer 200; the pair of likes, a's then b's, is what the backend turns
        // into a match.
        assertEquals(200, AppHost.http("POST", "/swipe/rightLeft", a.token, "swipe_type", "LIKE", "user_id", b.id).status);
        assertEquals(200, AppHost.http("POST", "/swipe/rightLeft", b.token, "swipe_type", "LIKE", "user_id", a.id).status);
    }

    /**
     * The user logged in, then the matches tab of the bottom navigation tapped.
     */
    public static Activity openMatches(AppHost.User user) {
        Activity main = openApp(user);
        // R.id.chat_messsage is the bottom-navigation item that opens the matches tab. settle lets
        // the page's loading finish before returning.
        main.findViewById(R.id.chat_messsage).performClick();
        AppHost.settle();
        return main;
    }

    /**
     * The user logged in (the token in Session, as LoginActivity leaves it; the deck's tutorial
     * seen, the permissions granted), the launcher started and its start-up chain done: the deck.
     */
    public static Activity openApp(AppHost.User user) {
        Application app = RuntimeEnvironment.getApplication();
        // These are set before keepSession and launchApp so they are already in place when the
        // start-up chain runs.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        AppPreference.getInstance(app).setTutorialShown(true);
        AppHost.keepSession(user);
        return AppHost.launchApp();
    }

    /**
     * The row of a list (matches or direct messages) that shows this name.
     */
    public static View row(Activity activity, int listId, String name) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Compares the exact text of each child's R.id.user_name and returns the first hit. It
            // returns null when no laid-out child shows the name, so off-screen rows are not
            // found.
            if (name.equals(((TextView) row.findViewById(R.id.user_name)).getText().toString())) return row;
        }
        return null;
    }

    public static TextView badge(Activity activity, int listId, String name) {
        // Throws a NullPointerException when the row isn't laid out, since row then returns null.
        return row(activity, listId, name).findViewById(R.id.tv_msg_count);
    }

    /**
     * Room refuses the main thread.
     */
    public static <T> T onDatabaseThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get() blocks the test thread until the call ends on the new thread and rethrows its
        // failure wrapped in an ExecutionException.
        return task.get();
    }
}

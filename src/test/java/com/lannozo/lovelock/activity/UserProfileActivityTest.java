/*
 * Robolectric tests of another user's profile screen, reusing SwipeFragmentTest's viewer, the
 * other users it creates and its launch helpers. Each test sets up data on the server through
 * AppHost, launches the app as the viewer, and opens a profile either from the top swipe card or
 * from the first match row. It then checks what the profile shows and whether a like or a report
 * reaches the server. setUp creates a new viewer before every test, and matched must run before
 * launch so the match row exists.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.fragment.viewpager.SwipeFragmentTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.lannozo.lovelock.fragment.viewpager.SwipeFragmentTest.launch;
import static com.lannozo.lovelock.fragment.viewpager.SwipeFragmentTest.other;
import static com.lannozo.lovelock.fragment.viewpager.SwipeFragmentTest.swipeOf;
import static com.lannozo.lovelock.fragment.viewpager.SwipeFragmentTest.threeAround;
import static com.lannozo.lovelock.fragment.viewpager.SwipeFragmentTest.topView;
import static com.lannozo.lovelock.fragment.viewpager.SwipeFragmentTest.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another user's profile, opened from a card of the swipe page or from a match, and reporting
 * that user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * Image payload sent as the image_orig field of an upload.
     */
    private static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Before
    public void setUp() {
        // Each test gets a new viewer, whom the shared helpers and the deck queries use.
        SwipeFragmentTest.newViewer();
    }

    @Test
    public void cardOpensTheFullProfileWhoseLikeButtonLikes() throws Exception {
        // Three other users fill the deck; First has a full profile added to it.
        AppHost.User first = other("First", 5);
        other("Second", 6);
        other("Third", 7);
        AppHost.http("POST", "/users/" + first.id, first.token, "_method", "put",
                "about_me", "Hiking", "work", "Baker", "school", "Art school");
        // Adds an image, numbered 2, to First's profile; the profile's pager is then expected to
        // hold 2 pages.
        AppHost.http("POST", "/images", first.token, "image_orig", PHOTO, "number", "2");
        String voice = uploadVoice(first.token);
        // ShadowMediaPlayer plays only data sources registered for it; this one is given a 3000 ms
        // length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(voice)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        String settings = new JSONObject(AppHost.http("GET", "/settings/me", viewer.token).body).getJSONObject("data").getString("id");
        // Sets the viewer's unit to KM, which is why the profile reads "2 km away".
        AppHost.http("POST", "/settings/" + settings, viewer.token, "_method", "put", "distance_in", "KM");
        Activity main = launch();

        topView(main).performClick();
        Activity profile = AppHost.follow(main);

        assertEquals("First, 22", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar_layout)).getTitle());
        assertTrue(AppHost.texts(profile).containsAll(java.util.Arrays.asList("2 km away", "Hiking", "Baker", "Art school")));
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.view_pager)).getAdapter().getCount());
        Player player = ((PlayerControlView) profile.findViewById(R.id.player_control_view)).getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());

        profile.findViewById(R.id.like_btn).performClick();
        // Robolectric does not pass a finished activity's result back by itself, so the profile's
        // result is handed to main here.
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // Runs work delayed up to 400 ms so the like is sent before the swipe is read back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.settle();
        assertEquals("LIKE", swipeOf(first));
    }

    @Test
    public void matchPhotoOpensTheProfileWithoutLikeOrDistance() throws Exception {
        AppHost.User first = matched("First");
        Activity main = launch();

        matchRow(main).findViewById(R.id.user_photo).performClick();
        Activity profile = AppHost.follow(main);

        assertEquals("First, 22", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar_layout)).getTitle());
        // A profile opened from a match hides both the like button and the distance.
        assertFalse(profile.findViewById(R.id.like_btn).isShown());
        assertFalse(profile.findViewById(R.id.distance).isShown());
    }

    @Test
    public void reportFromTheProfileTakesTheUserOutOfTheDeck() throws Exception {
        AppHost.User first = threeAround();
        Activity profile = openProfileOfTopCard();

        AlertDialog dialog = reportDialog(profile, R.id.rb_report_reason2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertEquals(profile.getString(R.string.reported_user_successfully), ShadowToast.getTextOfLatestToast());
        // Searches the raw deck body for First's user_id entry; it is absent after the report.
        assertFalse(AppHost.http("GET", "/swipe/getUser", viewer.token).body.contains("\"user_id\":\"" + first.id + "\""));
    }

    @Test
    public void reportWithAnEmptyReasonIsRefused() throws Exception {
        AppHost.User first = threeAround();
        Activity profile = openProfileOfTopCard();

        // no reason checked
        reportDialog(profile, -1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("You must have Report reason.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Reason 6 with its text field left empty is refused the same way; reportFromAMatch sends
        // the same reason with text and succeeds.
        AlertDialog dialog = reportDialog(profile, R.id.rb_report_reason6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertEquals("You must have Report reason.", ShadowToast.getTextOfLatestToast());
        // A refused report leaves First in the viewer's deck.
        assertTrue(AppHost.http("GET", "/swipe/getUser", viewer.token).body.contains("\"user_id\":\"" + first.id + "\""));
    }

    @Test
    public void reportFromAMatch() throws Exception {
        matched("First");
        Activity main = launch();

        matchRow(main).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.report_user));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.rg_report_reason)).check(R.id.rb_report_reason6);
        ((EditText) dialog.findViewById(R.id.et_report_reason_other)).setText("Rude");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertEquals(main.getString(R.string.reported_user_successfully), ShadowToast.getTextOfLatestToast());
    }

    private static AppHost.User matched(String name) {
        AppHost.User user = other(name, 0);
        // Both users like each other, which makes them a match and gives the viewer a row in the
        // message list.
        AppHost.http("POST", "/swipe/rightLeft", user.token, "swipe_type", "LIKE", "user_id", viewer.id);
        AppHost.http("POST", "/swipe/rightLeft", viewer.token, "swipe_type", "LIKE", "user_id", user.id);
        return user;
    }

    private static View matchRow(Activity main) {
        // The row at adapter position 0, which is the only match these tests create.
        return ((RecyclerView) main.findViewById(R.id.recyclerViewMessageList)).findViewHolderForAdapterPosition(0).itemView;
    }

    private static Activity openProfileOfTopCard() {
        Activity main = launch();
        topView(main).performClick();
        return AppHost.follow(main);
    }

    private static AlertDialog reportDialog(Activity profile, int reason) {
        // The report item of the profile's options menu opens the dialog read next.
        shadowOf(profile).clickMenuItem(R.id.report_user);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.rg_report_reason)).check(reason);
        return dialog;
    }

    /** Uploads a voice intro as the other user's app does (multipart, part "sounds"); returns its URL. */
    private static String uploadVoice(String token) throws Exception {
        // The multipart body is built by hand with the boundary "part" and a single "sounds" part.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.API + "/sounds").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--part\r\nContent-Disposition: form-data; name=\"sounds\"; filename=\"intro.m4a\"\r\n"
                    + "Content-Type: audio/mp4\r\n\r\nvoice\r\n--part--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The upload must answer 201; the voice's URL is then read from the user's /sounds record.
        assertEquals(201, connection.getResponseCode());
        return new JSONObject(AppHost.http("GET", "/sounds", token).body).getJSONObject("data").getString("path");
    }
}

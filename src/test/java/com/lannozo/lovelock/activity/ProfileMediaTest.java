/*
 * Tests that drive the own-profile editor through the Instagram photo connection and the voice
 * introduction, each from a fresh user's editor opened in setUp. The Instagram test performs the
 * sign-in redirect itself and hands it to the web view's client. It then checks the shown username
 * against the service, the paged photo grid, the gallery opened at the tapped photo, and a
 * disconnect that clears the stored token. The voice test fakes the player's media info, writes
 * the recording file itself, and checks saving through /sounds, playback and deletion in that
 * order.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media of the own profile: Instagram photos (J51) and the voice introduction (J52), against
 * the backend replacement's Instagram and /sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileMediaTest {

    private MyProfileActivity editor;
    private AppHost.User me;

    @Before
    public void setUp() {
        AppHost.newProcess();
        me = AppHost.signUp("Dee", "F", 27.7, 85.3, null);
        // Every test starts on the editor of a new user, so no sound or Instagram token is present
        // yet.
        editor = MyProfileTest.openEditor(MyProfileTest.launchOnProfile(me));
    }

    @Test
    public void instagramSignInShowsPagedPhotosOpensTheGalleryAndDisconnects() throws Exception {
        editor.findViewById(R.id.insta_connect).performClick();
        AppHost.settle();
        // Robolectric's web view loads nothing: the sign-in page's redirect is fetched here and
        // handed to the web view's client, as the browser would.
        Dialog signIn = ShadowDialog.getLatestDialog();
        WebView webView = findWebView(signIn.getWindow().getDecorView());
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are turned off so the 302's Location header, which carries the access token,
        // can be read instead of followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        // Passing the redirect to the client's shouldOverrideUrlLoading is the step that takes the
        // token and closes the sign-in dialog.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        AppHost.settle();

        assertFalse(signIn.isShowing());
        // Takes everything after "access_token=" as the token, so the parameter must come last in
        // the redirect.
        String token = redirect.substring(redirect.indexOf("access_token=") + "access_token=".length());
        // The username is fetched separately from the same service with that token, so the
        // editor's "@username" is compared with the service's own answer.
        String username = new JSONObject(AppHost.http("GET", AppHost.BASE + "/instagram/v1/users/self?access_token=" + token, null).body)
                .getJSONObject("data").getString("username");
        assertEquals("@" + username, ((TextView) editor.findViewById(R.id.instagram_username)).getText().toString());
        RecyclerView grid = editor.findViewById(R.id.recyclerView);
        // A horizontal scroll far past the first page makes the grid load more photos; 13 items
        // are expected afterwards.
        grid.scrollBy(2000, 0);
        AppHost.settle();
        assertEquals(1 + 12, grid.getAdapter().getItemCount());

        // Adapter position 3 must open the gallery's pager at index 3, so grid positions and pager
        // pages line up.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        Activity gallery = AppHost.follow(editor);
        assertEquals(3, ((ViewPager) gallery.findViewById(R.id.view_pager)).getCurrentItem());

        editor.findViewById(R.id.insta_disconnect).performClick();
        AppHost.settle();
        assertEquals(View.GONE, editor.findViewById(R.id.insta_photos).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.insta_connect).getVisibility());
        // Disconnecting also clears the token stored in InstagramUtil, not just the views.
        assertNull(com.lannozo.lovelock.api.instagram.InstagramUtil.getInstance(editor).getAccessToken());
    }

    /**
     * Depth-first search of the dialog's view tree that returns the first WebView in child order,
     * or null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void voiceIntroIsRecordedSavedPlayedAndDeleted() throws Exception {
        // Every media source reports a 3000 ms duration with no preparation delay, so the player
        // can reach the ready state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Button record = editor.findViewById(R.id.btn_record);
        record.performClick();
        assertEquals(editor.getString(R.string.stop), record.getText().toString());
        // Robolectric's recorder writes nothing: the sound goes where the recorder would put it.
        byte[] sound = "voice intro bytes".getBytes(StandardCharsets.UTF_8);
        // The file sits in the cache directory under the name the screen uploads, so saving sends
        // these exact bytes.
        try (FileOutputStream out = new FileOutputStream(new File(editor.getCacheDir(), "voice_intro.m4a"))) {
            out.write(sound);
        }
        // The second tap stops recording, which makes the save button appear.
        record.performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_save).getVisibility());

        editor.findViewById(R.id.btn_save).performClick();
        AppHost.settle();
        String url = new JSONObject(AppHost.http("GET", "/sounds", me.token).body).getJSONObject("data").getString("path");
        // The stored sound's path is fetched, and its body must equal the written bytes.
        assertEquals(new String(sound, StandardCharsets.UTF_8), AppHost.http("GET", url, null).body);
        assertEquals(View.GONE, editor.findViewById(R.id.btn_save).getVisibility());

        PlayerControlView playerView = editor.findViewById(R.id.player_control_view);
        ((android.view.ViewGroup) playerView.getChildAt(0)).getChildAt(0).performClick();
        AppHost.settle();
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        assertEquals(Player.STATE_READY, playerView.getPlayer().getPlaybackState());

        editor.findViewById(R.id.btn_delete).performClick();
        // Deletion happens only after the confirmation dialog's positive button is pressed; the
        // server then answers /sounds with 404.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(404, AppHost.http("GET", "/sounds", me.token).status);
        assertEquals(View.GONE, editor.findViewById(R.id.btn_delete).getVisibility());
    }
}

/*
 * Checks both ways of logging out end to end. setUp starts a fresh AppHost process with the
 * tutorial marked shown and fine location granted. Each test then stores a token the way the app
 * keeps a session, launches the app, and triggers log-out either from the profile toolbar or from
 * the dialog's button. assertLoggedOut checks the device and the server afterwards. The menu test
 * also polls the local match table through matches() and compares push tokens from before and
 * after.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.database.AppDatabase;
import com.lannozo.lovelock.fragment.viewpager.MyProfileFragment;
import com.lannozo.lovelock.sharedpreference.AppPreference;
import com.lannozo.lovelock.sharedpreference.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging out, from the own-profile page's menu and from the complete-profile dialog: the token
 * is revoked, everything the user left on the device is cleared, and the intro shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private Application app;

    @Before
    public void setUp() {
        // A new process comes first, so that nothing left over from an earlier test is in place
        // when the application and its preferences are fetched.
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        AppPreference.getInstance(app).setTutorialShown(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Both set and save are called. assertLoggedOut reads the stored value back from the
     * user_session preferences file directly, not through Session.
     */
    private void keepToken(String token) {
        Session.getInstance(app).setAccessToken(token);
        Session.getInstance(app).save();
    }

    /**
     * Passes only if the app ended on LandingActivity, the server answers 401 on /users/check for
     * the old token, access_token is gone and the three other stores are empty. Each store's name
     * is the assertion message, so a failure names the store.
     */
    private void assertLoggedOut(Activity screen, String token) {
        assertEquals(LandingActivity.class, screen.getClass());
        assertEquals(401, AppHost.http("GET", "/users/check", token).status);
        assertEquals(null, app.getSharedPreferences("user_session", Context.MODE_PRIVATE).getString("access_token", null));
        for (String store : new String[]{"user_details", "user_images", "user_preferences"}) {
            assertTrue(store, app.getSharedPreferences(store, Context.MODE_PRIVATE).getAll().isEmpty());
        }
    }

    @Test
    public void menuLogOutClearsTheDeviceAndRevokesTheToken() throws Exception {
        // A random latitude in [0, 80) with longitude 10 puts both new users at the same spot.
        double latitude = Math.random() * 80;
        AppHost.User other = AppHost.signUp("Lia", "F", latitude, 10, null);
        AppHost.User me = AppHost.signUp("Me", "M", latitude, 10, null);
        // Each user likes the other, so the pair matches; the test then waits for exactly one row
        // in the local match table.
        AppHost.http("POST", "/swipe/rightLeft", other.token, "swipe_type", "LIKE", "user_id", me.id);
        AppHost.http("POST", "/swipe/rightLeft", me.token, "swipe_type", "LIKE", "user_id", other.id);
        keepToken(me.token);
        MainActivity main = (MainActivity) AppHost.launchApp();
        // Read right after launch, so it can be compared with the token left after log-out.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        assertTrue(AppHost.waitFor(() -> matches() == 1, 10000));

        MyProfileFragment profile = null;
        // If more than one MyProfileFragment is attached, the last one listed is used.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyProfileFragment) profile = (MyProfileFragment) fragment;
        }
        ((Toolbar) profile.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        AppHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertLoggedOut(AppHost.follow(main), me.token);
        // Polled for up to 10000 ms because the table and the push token are only checked once
        // they change, not at a fixed moment.
        assertTrue("match table emptied, push token dropped", AppHost.waitFor(() -> matches() == 0
                && !pushToken.equals(FirebaseInstanceId.getInstance().getToken()), 10000));
    }

    @Test
    public void completeProfileDialogLogsOut() throws Exception {
        // A facebook_login grant with a random fb_token gives a new account, and with it a fresh
        // access token.
        String token = new JSONObject(AppHost.http("POST", "/accessToken", null, "grant_type", "facebook_login",
                "fb_token", "fb-" + UUID.randomUUID()).body).getString("access_token");
        keepToken(token);
        Activity main = AppHost.launchApp();

        // The latest dialog after launch must be the one holding btn_logout, or findViewById
        // returns null and the click throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout).performClick();
        AppHost.settle();

        assertLoggedOut(AppHost.follow(main), token);
    }

    private int matches() {
        try {
            // The DAO query runs on a CompletableFuture pool thread and the call blocks on get, so
            // the test thread never runs the query itself. Checked failures are wrapped so the
            // method fits inside a waitFor lambda.
            return CompletableFuture.supplyAsync(() -> AppDatabase.getInstance(app).matchUserDao().getAll().size()).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

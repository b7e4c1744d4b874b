/*
 * Deletes Ann's account from the settings screen and checks both the device and the server
 * afterward. deleteAccount logs Ann in, opens the settings from the profile page, chooses a delete
 * option in the dialog and returns the screen that follows. Bob, placed next to Ann, serves as a
 * second user whose deck shows whether Ann is still visible. setUp and tearDown set and clear a
 * Robolectric system property around every test.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;
import com.lannozo.lovelock.sharedpreference.UserImages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Deleting the account from the settings (J59): soft hides the user and keeps the data, hard
 * removes the user; either way the device forgets the user and shows the landing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    private AppHost.User bob;
    private AppHost.User ann;
    private Activity main;

    @Before
    public void setUp() {
        AppHost.newProcess();
        SettingsTest.newSpot();
        // The property is cleared in tearDown so it does not carry over to other tests in the same
        // JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Bob is 0.01 degree of longitude east of Ann, about 1.1 km at the equator and less
        // further north, close enough for Ann to appear in his deck.
        bob = AppHost.signUp("Bob", "M", SettingsTest.lat, SettingsTest.lng + 0.01, null);
        ann = AppHost.signUp("Ann", "F", SettingsTest.lat, SettingsTest.lng, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Opens the settings from the profile page, taps Delete account, picks the option (null: the
     * dialog's own choice) and confirms; returns the screen that follows.
     */
    private Activity deleteAccount(Integer option) {
        main = SettingsTest.launchLoggedIn(ann);
        main.findViewById(R.id.settings).performClick();
        Activity settings = AppHost.follow(main);
        settings.findViewById(R.id.delete_acc_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null, no radio button is tapped and the dialog's preselected option applies; the
        // soft delete test relies on this.
        if (option != null) dialog.findViewById(option).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // After the settings screen closes, follow returns the screen it started.
        assertTrue("the settings close", settings.isFinishing());
        return AppHost.follow(settings);
    }

    private boolean inBobsDeck() throws Exception {
        // A non-null deck item means Ann's id is among the users Bob can swipe.
        return SettingsTest.deckItem(bob, ann.id) != null;
    }

    @Test
    public void softDeleteClearsTheDeviceAndHidesTheUser() throws Exception {
        assertTrue(inBobsDeck());

        Activity screen = deleteAccount(null);

        assertEquals(LandingActivity.class, screen.getClass());
        // Besides the settings screen, the main screen underneath has to finish too; it is then
        // closed so it does not stay behind.
        assertTrue(main.isFinishing());
        AppHost.close(main);
        Application app = RuntimeEnvironment.getApplication();
        assertNull(Session.getInstance(app).getAccessToken());
        assertNull(UserDetails.getInstance(app).getId());
        assertNull(UserImages.getInstance(app).getImage(1));
        // Ann's old token is refused with 401 after the delete.
        assertEquals(401, AppHost.http("GET", "/users/details", ann.token).status);
        assertFalse(inBobsDeck());
        // the data is kept: logging in again brings the user back
        assertEquals(200, AppHost.http("POST", "/accessToken", null, "grant_type", "password",
                "username", ann.email, "password", ann.password).status);
        assertTrue(inBobsDeck());
    }

    @Test
    public void hardDeleteRemovesTheUser() throws Exception {
        Activity screen = deleteAccount(R.id.rb_delete_account_hard);

        assertEquals(LandingActivity.class, screen.getClass());
        assertEquals(401, AppHost.http("POST", "/accessToken", null, "grant_type", "password",
                "username", ann.email, "password", ann.password).status);
        // Bob's lookup of Ann returns 404, so after a hard delete the user record is gone, not
        // just hidden.
        assertEquals(404, AppHost.http("GET", "/swipe/getUser/" + ann.id, bob.token).status);
    }
}

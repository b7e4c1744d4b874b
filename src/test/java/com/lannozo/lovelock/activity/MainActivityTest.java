/*
 * Drives MainActivity's start-up and runtime reactions through the real launch path. Each test
 * gets a fresh AppHost process, fine location granted, the tutorial marked shown and a random
 * place. Users are signed up at that place over HTTP, and signIn keeps one of them as the session.
 * launch() then returns the screen the launcher ends on. Assertions read the UI (texts, dialogs,
 * toasts, started intents) or server state through AppHost.http. Lost connections, location
 * switches and fixes are simulated with Robolectric shadows and broadcasts.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.activity.helper.LocationSettingsActivity;
import com.lannozo.lovelock.fragment.viewpager.SwipeFragment;
import com.lannozo.lovelock.sharedpreference.AppPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's start-up chain from the launcher with a session (features, profile check,
 * photos, settings, details, overlay permission, location, the deck's first page), the push
 * token, connectivity and location.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * A place of this test's own, so that other tests' users are not in its deck.
     */
    private double latitude;
    /**
     * Paired with latitude and picked at random in setUp.
     */
    private double longitude;

    @Before
    public void setUp() {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppPreference.getInstance(app).setTutorialShown(true);
        Random random = new Random();
        // Latitude lands in [-50, 50) and longitude in [-170, 170), so the small offsets added
        // later (+0.01, +0.02) still give valid coordinates.
        latitude = -50 + random.nextDouble() * 100;
        longitude = -170 + random.nextDouble() * 340;
    }

    /**
     * Signs a user up over HTTP and keeps the token as LoginActivity does.
     */
    private AppHost.User signIn() {
        AppHost.User me = AppHost.signUp("Me", "M", latitude, longitude, null);
        AppHost.keepSession(me);
        return me;
    }

    private Activity launch() {
        // AppHost.follow is applied to the launched activity, so the result is whichever screen
        // the start-up chain ends on, e.g. LandingActivity when the token is revoked.
        return AppHost.follow(AppHost.launchApp());
    }

    private static boolean showsDeckWith(MainActivity main, String name) {
        // Both conditions are needed. coordinate_layout must hold a SwipeFragment, looked up in
        // the platform fragment manager rather than the support one, and some text on screen must
        // contain the name.
        return main.getFragmentManager().findFragmentById(R.id.coordinate_layout) instanceof SwipeFragment
                && AppHost.texts(main).toString().contains(name);
    }

    @Test
    public void sessionRunsTheChainToTheDeck() {
        // Nora signs up before launch at the same place, so she is already there when the deck's
        // first page is loaded.
        AppHost.signUp("Nora", "F", latitude, longitude, null);
        signIn();

        MainActivity main = (MainActivity) launch();

        // Page 1 of the pager is expected to be current after start-up.
        assertEquals(1, main.viewPager.getCurrentItem());
        assertTrue(AppHost.texts(main).toString(), showsDeckWith(main, "Nora"));
    }

    @Test
    public void revokedTokenLogsOutToLanding() {
        AppHost.User me = signIn();
        // The token is destroyed on the server before launch, so the check during start-up is the
        // step that fails.
        AppHost.http("POST", AppHost.BASE + "/oauth/destroy?access_token=" + me.token, null);

        Activity screen = launch();

        assertEquals(LandingActivity.class, screen.getClass());
        assertNull(app.getSharedPreferences("user_session", Context.MODE_PRIVATE).getString("access_token", null));
    }

    @Test
    public void pushTokenIsRegisteredForTheUser() throws Exception {
        AppHost.User other = AppHost.signUp("Olga", "F", latitude, longitude, null);
        AppHost.User me = signIn();
        launch();

        // Olga super-likes after launch, by which time the app has had the chance to register its
        // push token. The outbox is then searched by that token.
        AppHost.http("POST", "/swipe/rightLeft", other.token, "swipe_type", "SUPER_LIKE", "user_id", me.id);

        String token = FirebaseInstanceId.getInstance().getToken();
        // Only the first push addressed to the token is read; it must name the session user and
        // carry Olga as creator_id.
        JSONObject push = new org.json.JSONArray(AppHost.http("GET", AppHost.BASE + "/outbox?kind=push&to=" + token, null).body).getJSONObject(0);
        assertEquals(me.id, push.getString("user_id"));
        assertEquals(other.id, push.getJSONObject("data").getString("creator_id"));
    }

    @Test
    public void connectivityLostAndBackRunsTheChainAgain() {
        signIn();
        MainActivity main = (MainActivity) launch();
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored later.
        android.net.NetworkInfo network = connectivityManager.getActiveNetworkInfo();

        // A null active network followed by the connectivity broadcast is how the loss is
        // presented to the app.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.no_internet_connection)));

        // Vera signs up only while the app is offline. If she appears in the deck afterwards, the
        // chain must have run again after reconnecting.
        AppHost.signUp("Vera", "F", latitude, longitude, null);
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the snackbar before makes way for this one, which shows for a while
        String established = main.getString(R.string.connection_established);
        // At most 100 main-looper tasks are run one by one, and the loop stops as soon as the
        // established message shows.
        for (int i = 0; i < 100 && !AppHost.texts(main).contains(established); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(AppHost.texts(main).contains(established));

        // After the message, the rest of the re-run chain is settled before the deck is checked.
        AppHost.settle();
        assertTrue(AppHost.texts(main).toString(), showsDeckWith(main, "Vera"));
    }

    @Test
    public void overlayPermissionIsAskedAgainWhileDenied() {
        signIn();
        MainActivity main = (MainActivity) launch();
        // The first dialog is kept so the later one can be shown to be a new instance.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.allow_ovelay_permission)));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(main.getString(R.string.allow_all_permissions), ShadowToast.getTextOfLatestToast());
        // A cancelled result from the overlay settings screen leaves the permission denied, which
        // must bring up a fresh dialog with the required-permission text.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.settle();

        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.overlay_permission_required)));
    }

    @Test
    public void deviceLocationIsSharedOnceLocationIsTurnedOn() throws Exception {
        AppHost.User me = signIn();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is off before launch, so the chain stops at LocationSettingsActivity.
        shadowOf(locationManager).setLocationEnabled(false);

        Activity main = AppHost.launchApp();
        Activity question = AppHost.follow(main);
        assertEquals(LocationSettingsActivity.class, question.getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(question.isFinishing());
        // The question screen's result code is handed to MainActivity by hand, with the question's
        // own intent as the request.
        shadowOf(main).receiveResult(question.getIntent(), shadowOf(question).getResultCode(), null);
        shadowOf(locationManager).setLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is 0.02 degrees north of the sign-up spot. With latitude 10.0, the server must
        // report 10.02 within 1e-9, which could not come from the sign-up value.
        fix.setLatitude(latitude + 0.02);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.settle();

        JSONObject location = new JSONObject(AppHost.http("GET", "/locations/user", me.token).body).getJSONObject("data");
        assertEquals(latitude + 0.02, location.getDouble("latitude"), 1e-9);
    }

    @Test
    public void customLocationIsShared() throws Exception {
        AppHost.User me = signIn();
        // The current-location option is switched off and a custom point 0.01 north is stored, so
        // the server's latitude shows which source was used.
        AppPreference.getInstance(app).setShowCurrentLocation(false);
        AppPreference.getInstance(app).setLatLng(new LatLng(latitude + 0.01, longitude));

        launch();

        JSONObject location = new JSONObject(AppHost.http("GET", "/locations/user", me.token).body).getJSONObject("data");
        assertEquals(latitude + 0.01, location.getDouble("latitude"), 1e-9);
    }

    @Test
    public void messagePushOpensTheChatFromItsNotification() throws Exception {
        AppHost.User other = AppHost.signUp("Pia", "F", latitude, longitude, null);
        AppHost.User me = signIn();
        Activity main = launch();
        // The message is sent over HTTP by Pia. Exactly one push must reach this device's token,
        // and its notification title is the sender's name.
        AppHost.http("POST", "/fcm/users/message", other.token, "recipient_id", me.id, "message", "Hello there", "type", "TEXT");

        assertEquals(1, AppHost.deliverPushes(FirebaseInstanceId.getInstance().getToken()).size());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Pia", notification.extras.getString(Notification.EXTRA_TITLE));
        // Firing the notification's content intent must start ChatActivity from main, showing the
        // message text.
        notification.contentIntent.send();
        Activity chat = AppHost.follow(main);

        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(AppHost.texts(chat).toString(), AppHost.texts(chat).contains("Hello there"));
    }
}

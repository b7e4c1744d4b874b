/*
 * Robolectric tests that drive the settings screen through the app against the server reached via
 * AppHost. Each test signs up users around a random spot, and openSettings stores a session,
 * launches MainActivity with location granted, and clicks its settings button. The tests then
 * change controls and check three things: what the screen shows, what the server holds through
 * serverSettings or other endpoints, and what the deck in the kept MainActivity shows. setUp runs
 * before each test, and openSettings must run before serverSettings, because it sets me, whose
 * token serverSettings uses.
 */
package com.lannozo.lovelock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bikcrum.widget.RangeBar;
import com.lannozo.lovelock.App;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.AppPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (J55-J58), opened as the user opens it: the settings button of the profile
 * page of MainActivity, after a log-in; and the rules it rests on (the unit of the distance, the
 * feature gate of the privacy switches and the custom location).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Where the test's users live: a spot of its own for each test, as the replacement keeps the
     * users of every test.
     */
    static double lat, lng;
    /**
     * The user whose settings are open; it is set only by openSettings and read by serverSettings.
     */
    private AppHost.User me;
    /**
     * The MainActivity under settings, kept so tests can read its deck after settings close.
     */
    private Activity main;

    @Before
    public void setUp() {
        AppHost.newProcess();
        newSpot();
        // Robolectric's spinner reports setSelection at once; a device only on its next layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // Cleared so the real-selection mode set in setUp does not carry over to other test
        // classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static void newSpot() {
        // Latitude falls in [-60, 60) and longitude in [-170, 170), so offsets such as lng + 0.01
        // stay inside valid coordinates; a random value of 0.5 gives (0, 0).
        lat = -60 + 120 * Math.random();
        lng = -170 + 340 * Math.random();
    }

    /**
     * Stores the user's token as LoginActivity does and launches the app on a device whose
     * location is on and at (lat, lng); returns MainActivity once its start-up is done.
     */
    static Activity launchLoggedIn(AppHost.User user) {
        Application app = RuntimeEnvironment.getApplication();
        // The session and every device condition below are set before launchApp, so they are
        // already in place when the app starts.
        AppHost.keepSession(user);
        AppPreference.getInstance(app).setTutorialShown(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamps the fix with the current time instead of leaving it at zero.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // follow returns the activity that the launch leads to.
        return AppHost.follow(AppHost.launchApp());
    }

    private Activity openSettings(AppHost.User user) {
        me = user;
        main = launchLoggedIn(user);
        // The settings button starts a new activity; follow on main returns that started activity.
        click(main, R.id.settings);
        return AppHost.follow(main);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work posted by the click, so assertions see its outcome.
        AppHost.settle();
    }

    private static void pressBack(Activity activity) {
        activity.onBackPressed();
        // onBackPressed only asks the activity to finish; close takes it through the rest of its
        // lifecycle.
        AppHost.close(activity);
    }

    /**
     * Drags a thumb of the range bar from one progress to another (the bar runs 0..100).
     */
    private static void drag(Activity activity, int barId, int from, int to) {
        RangeBar bar = activity.findViewById(barId);
        // The thumb radius is 10 dp in pixels, and the usable track starts one radius inside the
        // left padding and ends one radius inside the right padding. With a 500 px bar, no padding
        // and density 1, left is 10 and width is 480, so progress 9 lands at x = 53.2.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + radius;
        float width = bar.getWidth() - bar.getPaddingRight() - radius - left;
        float y = bar.getHeight() / 2f;
        // Down at the start progress, then move and up at the target, with event times 0, 10 and
        // 20 ms, so the bar sees one continuous drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + width * from / 100, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + width * to / 100, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + width * to / 100, y, 0));
        AppHost.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject serverSettings() throws Exception {
        // Unwraps the "data" object of the server's copy of me's settings.
        return new JSONObject(AppHost.http("GET", "/settings/me", me.token).body).getJSONObject("data");
    }

    /**
     * The deck's item for this user in the other user's deck, or null when it is not there.
     */
    static JSONObject deckItem(AppHost.User viewer, String userId) throws Exception {
        // Only the first page of the viewer's deck is searched, so a user on a later page also
        // yields null.
        JSONArray deck = new JSONObject(AppHost.http("GET", "/swipe/getUser?page=1", viewer.token).body).getJSONArray("data");
        for (int i = 0; i < deck.length(); i++) {
            if (deck.getJSONObject(i).getString("user_id").equals(userId)) return deck.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void discoveryPreferencesAreSyncedAndReloadTheDeck() throws Exception {
        // Beth lives about 0.01 degrees east; the deck does not show her before the settings
        // change.
        AppHost.signUp("Beth", "F", lat, lng + 0.01, null);
        Activity settings = openSettings(AppHost.signUp("Ann", "F", lat, lng, null));
        assertFalse(AppHost.texts(main).contains("Beth, 22"));

        // The label is progress + 1 in miles, so progress 29 reads "30 miles"; the unit switch
        // converts that to 48 km (30 × 1.609 ≈ 48.3, rounded).
        drag(settings, R.id.distance_bar, 9, 29);
        assertEquals("30 miles", text(settings, R.id.distance_text));
        click(settings, R.id.km_cb);
        assertEquals("48 km", text(settings, R.id.distance_text));
        // Two drags, one for each thumb, end at an age range of 20 - 30.
        drag(settings, R.id.age_range_bar, 0, 2);
        drag(settings, R.id.age_range_bar, 7, 12);
        assertEquals("20 - 30", text(settings, R.id.age_range_text));
        click(settings, R.id.friendship_cb);
        click(settings, R.id.both_cb);
        // Leaving the screen is what sends the changes to the server; it is checked only after
        // this line.
        pressBack(settings);

        JSONObject held = serverSettings();
        // The distance is stored as 30 even with the unit set to KM, so the unit changes only how
        // the distance is shown.
        assertEquals(30, held.getInt("search_distance"));
        assertEquals("KM", held.getString("distance_in"));
        assertEquals(20, held.getInt("show_ages_min"));
        assertEquals(30, held.getInt("show_ages_max"));
        assertEquals("FRIENDSHIP", held.getString("interested_in"));
        assertEquals("BO", held.getString("date_with"));
        // the deck was reloaded with them: a woman shows now
        assertTrue(AppHost.texts(main).contains("Beth, 22"));
    }

    @Test
    public void distanceShowsInTheStoredUnit() throws Exception {
        AppHost.User ann = AppHost.signUp("Ann", "F", lat, lng, null);
        String settingsId = new JSONObject(AppHost.http("GET", "/settings/me", ann.token).body).getJSONObject("data").getString("id");
        // A POST carrying _method=put updates the settings before the screen opens, so the screen
        // must load them from the server.
        AppHost.http("POST", "/settings/" + settingsId, ann.token, "_method", "put", "distance_in", "KM", "search_distance", "50");
        Activity settings = openSettings(ann);

        assertTrue(((CompoundButton) settings.findViewById(R.id.km_cb)).isChecked());
        // The stored 50 is shown converted: 50 × 1.609 ≈ 80 km. Dragging to progress 0 gives 1,
        // shown as 2 km (1.6 rounded), and switching back gives "1 mile".
        assertEquals("80 km", text(settings, R.id.distance_text));
        drag(settings, R.id.distance_bar, 49, 0);
        assertEquals("2 km", text(settings, R.id.distance_text));
        click(settings, R.id.mile_cb);
        assertEquals("1 mile", text(settings, R.id.distance_text));
        pressBack(settings);

        assertEquals(1, serverSettings().getInt("search_distance"));
        assertEquals("MI", serverSettings().getString("distance_in"));
    }

    @Test
    public void hidingMyAgeOnAPlanHidesItFromOthers() throws Exception {
        AppHost.User bob = AppHost.signUp("Bob", "M", lat, lng + 0.01, null);
        AppHost.User ann = AppHost.signUp("Ann", "F", lat, lng, null);
        // A plan is needed for the privacy switches; without one the next test shows the switch
        // reverting.
        AppHost.subscribe(ann);
        assertEquals("22", deckItem(bob, ann.id).getString("user_age"));
        Activity settings = openSettings(ann);

        click(settings, R.id.show_my_age_switch);
        assertFalse(((CompoundButton) settings.findViewById(R.id.show_my_age_switch)).isChecked());
        pressBack(settings);

        assertEquals(0, serverSettings().getInt("privacy_show_age"));
        // Once hidden, the age reaches other users' decks as an empty string rather than being
        // left out.
        assertEquals("", deckItem(bob, ann.id).getString("user_age"));
    }

    @Test
    public void withoutAPlanPrivacyAndCustomLocationGoBackAndOfferThePlans() throws Exception {
        Activity settings = openSettings(AppHost.signUp("Ann", "F", lat, lng, null));

        click(settings, R.id.show_my_dist_switch);
        // The click is undone: the switch stays on, and the fragment tagged "dialog" offers the
        // plans instead.
        assertTrue(((CompoundButton) settings.findViewById(R.id.show_my_dist_switch)).isChecked());
        assertNotNull(settings.getFragmentManager().findFragmentByTag("dialog"));
        assertTrue(AppHost.texts(settings).contains("$9.99"));
        // Pops the plan dialog off the back stack so the next click reaches the screen.
        settings.getFragmentManager().popBackStackImmediate();
        AppHost.settle();

        click(settings, R.id.rb_custom_location);
        assertTrue(((CompoundButton) settings.findViewById(R.id.rb_my_location)).isChecked());
        assertNotNull(settings.getFragmentManager().findFragmentByTag("dialog"));
        // Choosing a custom location without a plan starts no activity; the radio returns to my
        // location.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        pressBack(settings);

        // The server still holds the distance as shown, since the refused change was never sent.
        assertEquals(1, serverSettings().getInt("privacy_show_distance"));
    }

    @Test
    public void customLocationIsPostedAndBackWithoutChoosingReverts() throws Exception {
        AppHost.User ann = AppHost.signUp("Ann", "F", lat, lng, null);
        AppHost.subscribe(ann);
        Activity settings = openSettings(ann);

        click(settings, R.id.rb_custom_location);
        Activity map = AppHost.follow(settings);
        assertEquals(MyLocationActivity.class, map.getClass());
        // Leaving the map without choosing puts the radio back on my location.
        pressBack(map);
        assertTrue(((CompoundButton) settings.findViewById(R.id.rb_my_location)).isChecked());

        click(settings, R.id.rb_custom_location);
        map = AppHost.follow(settings);
        View mapView = map.findViewById(R.id.map);
        // A drag from (100, 100) to (40, 160) moves the map, so the chosen point differs from the
        // device's spot.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 160, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 160, 0));
        String shown = text(map, R.id.tv_lat_lng);
        click(map, R.id.btn_select_location);
        AppHost.close(map);

        AppPreference preference = AppPreference.getInstance(settings);
        assertFalse(preference.isShowCurrentLocation());
        assertEquals(map.getString(R.string.lat_lng, preference.getLatLng().latitude, preference.getLatLng().longitude), shown);
        // The chosen latitude is stored locally and differs from the device's, proving the drag
        // moved the map.
        assertNotEquals(lat, preference.getLatLng().latitude, 1e-6);
        JSONObject held = new JSONObject(AppHost.http("GET", "/locations/user", ann.token).body).getJSONObject("data");
        assertEquals(preference.getLatLng().latitude, held.getDouble("latitude"), 1e-9);
        assertEquals(preference.getLatLng().longitude, held.getDouble("longitude"), 1e-9);
        assertTrue(((CompoundButton) settings.findViewById(R.id.rb_custom_location)).isChecked());

        // and back to the device's location
        click(settings, R.id.rb_my_location);
        assertTrue(preference.isShowCurrentLocation());
        held = new JSONObject(AppHost.http("GET", "/locations/user", ann.token).body).getJSONObject("data");
        assertEquals(lat, held.getDouble("latitude"), 1e-9);
        assertEquals(lng, held.getDouble("longitude"), 1e-9);
    }

    @Test
    @Config(qualifiers = "fr")
    public void chosenLanguageIsSavedAndTheAppRestartsInIt() {
        Activity settings = openSettings(AppHost.signUp("Ann", "F", lat, lng, null));
        Spinner languages = settings.findViewById(R.id.spinner_language);
        // With the device in French, the automatic entry still reads English; the list holds two
        // entries.
        assertEquals("Automatic (English)", languages.getSelectedItem());
        assertEquals(2, languages.getCount());

        languages.setSelection(1);
        AppHost.settle();
        // Changing the language asks first; the positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(settings.getString(R.string.lang_change_and_restarts), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppPreference.getInstance(settings).getAppLanguagePosition());
        // Turns System.exit into a SecurityException carrying its status, so the restart's exit
        // ends this block instead of the JVM. checkPermission is overridden to allow everything
        // else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Runs the work delayed up to 2 seconds, which is expected to include the exit;
            // reaching fail means it never came.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fail("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removes the manager even when an assertion fails, so later tests can exit normally.
            System.setSecurityManager(null);
        }
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the old task and start MainActivity in a new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // the next process: the French device's configuration, then the app's start
        AppHost.newProcess();
        // Rebuilds a French device, then runs the app's onCreate by hand as a new process would;
        // the stored choice must win, giving English.
        RuntimeEnvironment.setQualifiers("fr");
        Locale.setDefault(Locale.FRENCH);
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        assertEquals("en", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Activity relaunched = AppHost.follow(AppHost.start(restart));
        assertEquals("en", relaunched.getResources().getConfiguration().getLocales().get(0).getLanguage());
        click(relaunched, R.id.settings);
        assertEquals("English", ((Spinner) AppHost.follow(relaunched).findViewById(R.id.spinner_language)).getSelectedItem());
    }
}

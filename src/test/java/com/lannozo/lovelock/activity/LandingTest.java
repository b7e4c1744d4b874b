package com.lannozo.lovelock.activity;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.Session;
import com.lannozo.lovelock.sharedpreference.UserDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The intro screen the start leaves a new user on: its slides, the dialling-code guess it makes
 * from the device's address, and the log-in with Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * J08: three slides with an indicator dot each; every 3 s the next one shows, and after the
     * last the first.
     */
    @Test
    public void introSlidesTurnEveryThreeSecondsAndWrapAround() {
        Activity landing = AppHost.follow(AppHost.launchApp());
        ViewPager pager = landing.findViewById(R.id.splash_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) landing.findViewById(R.id.splash_viewpager_indicator)).getChildCount());
        assertTrue(AppHost.texts(landing).contains(landing.getString(R.string.swipe_right_to_like_and_swipe_left_to_pass)));

        for (int page : new int[]{1, 2, 0}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(page, pager.getCurrentItem());
        }
    }

    /**
     * J03: the country that ip-api gives for the device's address (the replacement's, through the
     * JVM's proxy setting) picks the default dialling code from R.array.Countries.
     */
    @Test
    public void diallingCodeIsGuessedFromTheCountryOfTheAddress() {
        System.setProperty("server.country", "GB");
        Activity landing;
        try {
            landing = AppHost.follow(AppHost.launchApp());
        } finally {
            System.clearProperty("server.country");
        }

        assertEquals("+44", UserDetails.COUNTRY_CODE_DEFAULT);
        assertEquals(View.GONE, landing.findViewById(R.id.progress).getVisibility());
    }

    /**
     * J10: the Facebook log-in's token is exchanged for the backend's, which opens the app on a
     * Facebook account there.
     */
    @Test
    public void facebookLogInOpensTheAppOnAFacebookAccount() throws Exception {
        Activity landing = AppHost.follow(AppHost.launchApp());

        landing.findViewById(R.id.login_fb_btn).performClick();
        AppHost.settle();

        assertEquals(MainActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        Session session = Session.getInstance(landing);
        assertTrue(session.getFacebookSerializedAccessToken().contains(AccessToken.getCurrentAccessToken().getToken()));
        AppHost.Response details = AppHost.http("GET", "/users/details", session.getAccessToken());
        assertEquals(200, details.status);
        assertEquals("facebook", new JSONObject(details.body).getJSONObject("data").getString("provider"));
    }
}

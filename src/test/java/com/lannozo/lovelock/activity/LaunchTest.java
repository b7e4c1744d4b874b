/*
 * Launches the app with no session and checks that MainActivity, as the launcher, hands over to
 * LandingActivity and finishes.
 */
package com.lannozo.lovelock.activity;

import android.app.Activity;

import com.lannozo.lovelock.AppHost;
import com.lannozo.lovelock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the manifest's launcher, with no session, leaves the user on the intro.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void launcherWithoutSessionShowsTheIntro() {
        Activity launched = AppHost.launchApp();
        // The launcher screen is MainActivity itself; the intro is only reached through follow.
        assertEquals(MainActivity.class, launched.getClass());

        Activity screen = AppHost.follow(launched);

        assertEquals(LandingActivity.class, screen.getClass());
        // The launcher has to finish so that Back does not return to it.
        assertTrue(launched.isFinishing());
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.create_account)));
    }
}

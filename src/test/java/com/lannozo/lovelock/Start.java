package com.lannozo.lovelock;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): starts the backend replacement, launches the manifest's launcher
 * under Robolectric as the Android host would, follows the screens it opens until their requests
 * are answered, then saves the screen as target/screen.png and prints its texts.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.newProcess();
        Activity screen = AppHost.follow(AppHost.launchApp());
        AppHost.settle();
        AppHost.screenshot(screen, "target/screen.png");
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}

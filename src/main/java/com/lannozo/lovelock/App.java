package com.lannozo.lovelock;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lannozo.lovelock.utility.LocaleManager;

/**
 * The application: applies the language chosen in the settings (LocaleManager) when the process
 * starts and to each activity as it is created, before it inflates its layout. No activity
 * overrides attachBaseContext, and a language change restarts the whole process, so this is the
 * one place that runs before every screen.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleManager.applySavedLocale(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LocaleManager.applySavedLocale(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}

package com.lannozo.lovelock.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

/**
 * Settings of the app on this device, kept in the "app_preference" preferences file: whether the
 * device location or a custom one is used, the custom location, the chosen language and whether
 * the swipe tutorial was shown. Unlike the user's data it is kept on log-out.
 * Every setter writes to the file at once (commit(), not apply(): a language change restarts the
 * process right after saving); there is no save().
 */
public class AppPreference {

    private static AppPreference mAppPreference;
    private Context mContext;

    private static final String PREFERENCE_NAME = "app_preference";
    public static final String SHOW_CURRENT_LOCATION = "show_current_location";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String APP_LANGUAGE_POSITION = "app_language_position";
    public static final String TUTORIAL_SHOWN = "tutorial_shown";

    private AppPreference(Context context) {
        mContext = context;
    }

    /**
     * Keeps the application context of the first call, so an activity passed here is not held.
     */
    public static synchronized AppPreference getInstance(Context context) {
        if (mAppPreference == null) {
            mAppPreference = new AppPreference(context.getApplicationContext());
        }
        return mAppPreference;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True (the device location) until the user picks a custom location.
     */
    public boolean isShowCurrentLocation() {
        return getPreferences().getBoolean(SHOW_CURRENT_LOCATION, true);
    }

    public void setShowCurrentLocation(boolean showCurrentLocation) {
        getPreferences().edit().putBoolean(SHOW_CURRENT_LOCATION, showCurrentLocation).commit();
    }

    /**
     * True once a custom location has been stored, whichever location is in use.
     */
    public boolean isCustomLocationSet() {
        return getPreferences().contains(LATITUDE) && getPreferences().contains(LONGITUDE);
    }

    /**
     * The custom location, or null while none is stored.
     */
    public LatLng getLatLng() {
        if (!isCustomLocationSet()) return null;
        SharedPreferences preferences = getPreferences();
        return new LatLng(Double.longBitsToDouble(preferences.getLong(LATITUDE, 0)),
                Double.longBitsToDouble(preferences.getLong(LONGITUDE, 0)));
    }

    /**
     * Stores the doubles exactly, as their bits.
     */
    public void setLatLng(LatLng latLng) {
        getPreferences().edit()
                .putLong(LATITUDE, Double.doubleToRawLongBits(latLng.latitude))
                .putLong(LONGITUDE, Double.doubleToRawLongBits(latLng.longitude))
                .commit();
    }

    /**
     * Position in the language list of the settings screen; 0 ("Automatic") until one is chosen.
     */
    public int getAppLanguagePosition() {
        return getPreferences().getInt(APP_LANGUAGE_POSITION, 0);
    }

    public void setAppLanguagePosition(int appLanguagePosition) {
        getPreferences().edit().putInt(APP_LANGUAGE_POSITION, appLanguagePosition).commit();
    }

    public boolean isTutorialShown() {
        return getPreferences().getBoolean(TUTORIAL_SHOWN, false);
    }

    public void setTutorialShown(boolean tutorialShown) {
        getPreferences().edit().putBoolean(TUTORIAL_SHOWN, tutorialShown).commit();
    }
}

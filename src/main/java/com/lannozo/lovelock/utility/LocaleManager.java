package com.lannozo.lovelock.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.sharedpreference.AppPreference;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's language. A translation is a values-xx folder that translates the string
 * language_code to its own code; the default strings are one too (language_code "en"). The
 * chosen language is saved here and applied again to the application and to every activity
 * when it is created (App registers that), so it holds after the restart that follows a change.
 */
public class LocaleManager {

    private static final String PREFERENCE_NAME = "locale_manager";
    private static final String LANGUAGE_CODE = "language_code";

    /**
     * Fills codes and names (each in its own language, e.g. "English") with the translations the
     * app ships, the default strings first.
     */
    public static void getAvailableTranslations(Context context, ArrayList<String> codes, ArrayList<String> names) {
        ArrayList<String> tags = new ArrayList<>();
        tags.add("");
        for (String tag : context.getAssets().getLocales()) {
            tags.add(tag);
        }
        for (String tag : tags) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(tag));
            String code = context.createConfigurationContext(configuration).getString(R.string.language_code);
            if (!codes.contains(code)) {
                Locale locale = new Locale(code);
                String name = locale.getDisplayLanguage(locale);
                codes.add(code);
                names.add(name.substring(0, 1).toUpperCase(locale) + name.substring(1));
            }
        }
    }

    /**
     * Saves the language and applies it at once. The saved one is applied on every start unless
     * the settings' "Automatic" entry (position 0) was chosen.
     */
    public static void setLocale(Context context, String languageCode) {
        context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putString(LANGUAGE_CODE, languageCode).commit();
        applyLocale(context, languageCode);
    }

    /**
     * Applies the saved language to the context's resources (an activity's, or the
     * application's); with none saved, or "Automatic", the device's language stays.
     */
    public static void applySavedLocale(Context context) {
        String languageCode = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString(LANGUAGE_CODE, null);
        if (languageCode == null || AppPreference.getInstance(context).getAppLanguagePosition() == 0) return;
        applyLocale(context, languageCode);
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        for (Resources resources : new Resources[]{context.getApplicationContext().getResources(), context.getResources()}) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}

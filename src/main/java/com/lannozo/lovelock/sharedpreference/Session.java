/*
 * Holds one shared in-memory copy of five strings stored in the "user_session" preferences file.
 * The constructor loads them once, and the setters change only that copy until save() writes all
 * of them back. clear() and clearAll() remove values from both the file and memory. After
 * destroyInstance(), the next getInstance() builds a fresh object from the file. The current
 * LatLng lives only in memory and is never written to the file.
 */
package com.lannozo.lovelock.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

public class Session {

    /**
     * Null until the first getInstance() call, and again after destroyInstance().
     */
    private static Session mSession;
    private Context mContext;

    private static final String PREFERENCE_NAME = "user_session";
    public static final String PHONE = "phone";
    public static final String COUNTRY_CODE = "country_code";
    public static final String EMAIL_ADDRESS = "email";
    public static final String PASSWORD = "password";
    public static final String FACEBOOK_SERIALIZED_ACCESS_TOKEN = "facebook_serialized_access_token";
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * Each is null when its key is absent from the file.
     */
    private String phone, countryCode, email, accessToken, facebookSerializedAccessToken;
    /**
     * Not read, saved or cleared with the other fields, so it lasts only as long as this instance.
     */
    private LatLng currentLatLng;

    private Session(Context context) {
        mContext = context;
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        phone = sharedPreferences.getString(PHONE, null);
        countryCode = sharedPreferences.getString(COUNTRY_CODE, null);
        email = sharedPreferences.getString(EMAIL_ADDRESS, null);
        accessToken = sharedPreferences.getString(ACCESS_TOKEN, null);
        facebookSerializedAccessToken = sharedPreferences.getString(FACEBOOK_SERIALIZED_ACCESS_TOKEN, null);
    }

    /**
     * The application context of the first call is kept for every later read and write. Contexts
     * passed on later calls are ignored.
     */
    public static synchronized Session getInstance(Context context) {
        if (mSession == null) {
            mSession = new Session(context.getApplicationContext());
        }
        return mSession;
    }

    /**
     * Leaves the file untouched, so any setter changes that were never saved are lost when the
     * next getInstance() reloads from the file.
     */
    public static void destroyInstance() {
        mSession = null;
    }

    /**
     * All five values are written together, and putString with null removes that key. apply()
     * updates the in-memory preference map at once and writes to disk in the background.
     */
    public void save() {
        SharedPreferences.Editor sharedPreferences = mContext
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        sharedPreferences.putString(PHONE, phone);
        sharedPreferences.putString(COUNTRY_CODE, countryCode);
        sharedPreferences.putString(EMAIL_ADDRESS, email);
        sharedPreferences.putString(ACCESS_TOKEN, accessToken);
        sharedPreferences.putString(FACEBOOK_SERIALIZED_ACCESS_TOKEN, facebookSerializedAccessToken);
        sharedPreferences.apply();
    }

    /**
     * Only the access-token key is removed from the file. The serialized token is nulled in memory
     * only, so it stays on disk until the next save() writes null for it.
     */
    public void clear() {
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().remove(ACCESS_TOKEN).apply();
        accessToken = null;
        facebookSerializedAccessToken = null;
    }

    /**
     * Wipes every key in the file, not just the five known ones; currentLatLng keeps its value.
     */
    public void clearAll() {
        mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
        countryCode = null;
        phone = null;
        email = null;
        accessToken = null;
        facebookSerializedAccessToken = null;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebookSerializedAccessToken() {
        return facebookSerializedAccessToken;
    }

    public void setFacebookSerializedAccessToken(String facebookSerializedAccessToken) {
        this.facebookSerializedAccessToken = facebookSerializedAccessToken;
    }

    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }

    public void setCurrentLatLng(LatLng currentLatLng) {
        this.currentLatLng = currentLatLng;
    }
}

/*
 * Field names for request bodies and query strings, plus two HTTP header names, kept as string
 * constants. SwipeUser uses ACCEPT and AUTHORIZATION for its headers and REPORTED_TO and
 * REPORTED_REASON as its report form fields. Several names share a string: IMAGE and USER_IMAGE
 * are both image. DATA and IMAGE_NUMBER also match keys that SwipeUser defines separately, so
 * changing the spelling here does not change the copies there.
 */
package com.lannozo.lovelock.api.lovelock;

public class Key {

    //User Key
    public static final String CLIENT_SECRET = "client_secret";
    public static final String CLIENT_ID = "client_id";
    public static final String FACEBOOK_ACCESS_TOKEN = "fb_token";
    public static final String PHONE = "phone";
    public static final String COUNTRY_CODE = "country_code";
    public static final String VERIFICATION_CODE = "verification_code";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * A plain id key, distinct from the user_id key SwipeUser sends and reads.
     */
    public static final String ID = "id";
    public static final String UPDATED_AT = "updated_at";
    public static final String FCM_REGISTRATION_TOKEN = "fcm_registration_id";
    public static final String DATE_WITH = "date_with";
    public static final String ACTIVITY = "activity";
    public static final String ACTIVITY_JSON = "activity_json";
    public static final String GRANT_TYPE = "grant_type";
    public static final String ROLE = "role";
    public static final String PROVIDER = "provider";
    public static final String OLD_PASSWORD = "password_old";
    public static final String RECIPIENT_NAME = "recipient_name";

    public static final String DISPLAY_NAME = "display_name";
    public static final String NAME = "name";
    public static final String LAST_NAME = "last_name";
    public static final String IMAGE = "image";
    public static final String ABOUT_ME = "about_me";
    public static final String GENDER = "gender";
    public static final String DISTANCE_UNIT = "distance_in";
    /**
     * The key itself names no unit; the unit goes separately under DISTANCE_UNIT.
     */
    public static final String SEARCH_DISTANCE_IN_MILE = "search_distance";
    public static final String INTERESTED_IN = "interested_in";
    /**
     * The age range goes as two separate fields, one for the minimum and one for the maximum.
     */
    public static final String MIN_AGE = "show_ages_min";
    public static final String MAX_AGE = "show_ages_max";
    public static final String SHOW_MY_AGE = "privacy_show_age";
    public static final String SHOW_MY_DISTANCE = "privacy_show_distance";
    public static final String SETTING = "setting";
    public static final String SOUNDS = "sounds";
    public static final String AGE = "age";
    public static final String DOB = "dob";
    public static final String MESSAGE = "message";
    public static final String RECIPIENT_ID = "recipient_id";
    public static final String CREATOR_ID = "creator_id";
    public static final String USER_DETAILS = "user_detail";
    public static final String WORK = "work";
    public static final String EDUCATION = "education";
    public static final String SCHOOL = "school";

    //DeleteType Key
    public static final String DELETE_TYPE = "delType";

    //Image Key
    public static final String IMAGE_TYPE = "type";
    /**
     * ACCESS_TOKEN is placed among the image keys but is a general field name. Link's LOGOUT ends
     * with the same name as a query parameter.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String PATH = "path";
    public static final String IMAGE_NUMBER = "number";
    public static final String IMAGE_ORIG = "image_orig";
    public static final String IMAGE_350 = "image_350";
    public static final String IMAGE_250 = "image_250";
    public static final String DATA = "data";

    //Location Key
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";

    //User image Key
    public static final String USER_IMAGE = "image";

    public static final String USER_NAME = "user_name";

    /**
     * _method is the common form field for naming an HTTP verb inside a POST body.
     */
    public static final String METHOD = "_method";

    public static final String EMAIL = "email";
    public static final String EMAIL_VERIFICATION = "email_verification";
    public static final String EMAIL_VERIFIED = "email_verified";

    public static final String REPORTED_REASON = "reason";
    public static final String REPORTED_TO = "reported_to";
    /**
     * These two are header names, not body keys. SwipeUser pairs ACCEPT with application/json and
     * AUTHORIZATION with "Bearer " plus the session token.
     */
    public static final String ACCEPT = "Accept";
    public static final String AUTHORIZATION = "Authorization";
}

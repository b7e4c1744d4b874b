/*
 * Fixed string values sent in request fields and headers, as opposed to the field names in Key.
 * SwipeUser uses APPLICATION_SLASH_JSON as its Accept header value.
 */
package com.lannozo.lovelock.api.lovelock;

public class Value {
    //Custom value
    public static final String BASIC_USER = "BASIC_USER";
    public static final String SOFT = "SOFT";
    public static final String HARD = "HARD";

    /**
     * These are lowercase, while DELETE below is uppercase.
     */
    public static final String GET = "get";
    public static final String PUT = "put";

    //Token value
    public static final String CODE = "code";
    public static final String IMAGE_SLASH_JPG = "image/jpg";
    public static final String APPLICATION_SLASH_JSON = "application/json";
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String PASSWORD = "password";
    public static final String FACEBOOK_LOGIN = "facebook_login";
    public static final String FACEBOOK = "facebook";
    public static final String LOGGED_IN_FROM_BACKEND = "loggedInFromBackend";
    public static final String SETTINGS_ONLY = "settingsOnly";
    public static final String DELETE = "DELETE";
}

package com.lannozo.lovelock.utility;

/**
 * Constant holder; its fields are implicitly public static final.
 */
public interface Constants {

    // image upload resolution
     int UPLOAD_RESOLUTION = 2000;
    // image upload quality
     int UPLOAD_QUALITY = 70;
    // key for passing image Uri
     String IMAGE_URI = "image_uri";
    // key for passing image number within the adapter
     String IMAGE_NUMBER = "image_number";
     int MAX_USER_PHOTO = 6;
     /**
      * Each pattern checks a single character class by lookahead, and .{1,} rejects an empty
      * string. All three must pass to require lowercase, uppercase and digit; "abC1" passes each.
      */
     String PASSWORD_PATTERN_AT_LEAST_ONE_LOWERCASE = "^(?=.*[a-z]).{1,}$";
     String PASSWORD_PATTERN_AT_LEAST_ONE_UPPERCASE = "^(?=.*[A-Z]).{1,}$";
     String PASSWORD_PATTERN_AT_LEAST_ONE_DIGIT = "^(?=.*[0-9]).{1,}$";

    int UPDATE_PROFILE = 234;

     String IP_API = "http://www.ip-api.com/json";

     String POST_FACEBOOK_REGISTRATION = "POST_FACEBOOK_REGISTRATION";
     String REGISTRATION_VIA = "registration_via";

     String ACTION_NEW_MATCHED_USER = "com.lannozo.lovelock.action.ACTION_NEW_MATCHED_USER";
     String ACTION_OPEN_CHAT_ACTIVITY = "com.lannozo.lovelock.action.ACTION_OPEN_CHAT_ACTIVITY";
     String ACTION_NEW_INCOMING_MESSAGE = "com.lannozo.lovelock.action.ACTION_NEW_INCOMING_MESSAGE";
     String DATA_UPDATED_AT_SERVER = "data_updated_at_server";
     String DATA_UPDATED_AT_LOCAL = "data_updated_at_local";
     String NO_SYNC_REQUIRED = "no_sync_required";

     int UPDATE_SETTING = 873;

    // CHANGE EMAIL AND PHONE NUMBER
     String SHOULD_CHANGE_PHONE = "should_change_phone";
     String SHOULD_CHANGE_EMAIL = "should_change_email";

     int CROP_IMAGE_REQUEST = 654;
}

/*
 * Relative endpoint paths, each appended to the base_url string resource to form a request URL.
 * All but LOGOUT start with WEBSITE_PREFIX, so changing that prefix moves every other route at
 * once. Paths that end in a slash are incomplete until a further segment is concatenated. LOGOUT
 * ends with an access_token query parameter that still needs its value.
 */
package com.lannozo.lovelock.api.lovelock;

public class Link {
    /**
     * Private, so the prefix is only reachable through the composed constants below.
     */
    private static final String WEBSITE_PREFIX = "/wp-json/api/v2";
    public static final String SETTING_POST = WEBSITE_PREFIX + "/settings";
    /**
     * Differs from SETTING_POST only by the trailing slash.
     */
    public static final String SETTING_PUT = WEBSITE_PREFIX + "/settings/";

    //Subscription
    public static final String SUBSCRIPTION = WEBSITE_PREFIX + "/subscription";
    /**
     * Sits under the subscription path, so it moves along with SUBSCRIPTION.
     */
    public static final String CAN_SUBSCRIBE_TO_OTHER_PLAN
            = WEBSITE_PREFIX + "/subscription/canSubscribeToOtherPlan";

    //Swipes
    // Handle right left swipe action
    public static final String POST_SWIPE = WEBSITE_PREFIX + "/swipe/rightLeft";
    // Handle all matched action
    public static final String MATCH = WEBSITE_PREFIX + "/swipe/match";
    // Handle keep swiping action
    public static final String POST_KEEP_SWIPING = WEBSITE_PREFIX + "/swipe/match/";
    // Handle rewind action
    public static final String POST_REWIND_SWIPE = WEBSITE_PREFIX + "/swipe/rewindSwipe";

    //Users
    public static final String CHECK_USER = WEBSITE_PREFIX + "/users/check";
    /**
     * USER_REGISTER and USER_POST are the same path.
     */
    public static final String USER_REGISTER = WEBSITE_PREFIX + "/users";
    public static final String USER_GET = WEBSITE_PREFIX + "/users/details";
    /**
     * Has a trailing slash, like SETTING_PUT and GET_MESSAGE.
     */
    public static final String USER_PUT = WEBSITE_PREFIX + "/users/";
    public static final String USER_POST = WEBSITE_PREFIX + "/users";

    //Password
    public static final String PASSWORD_FORGET = WEBSITE_PREFIX + "/password/email";
    public static final String PASSWORD_RESET = WEBSITE_PREFIX + "/password/reset";
    public static final String PASSWORD_CHANGE = WEBSITE_PREFIX + "/password/change";

    //Email
    public static final String EMAIL_SEND_CODE = WEBSITE_PREFIX + "/email/sendCode";
    public static final String EMAIL_VERIFY_CODE = WEBSITE_PREFIX + "/email/verifyCode";
    public static final String EMAIL_CHANGE_VERIFY_CODE = WEBSITE_PREFIX + "/email/change";
    /**
     * Unlike the other email routes, this one lives under /users.
     */
    public static final String EMAIL_REMOVE = WEBSITE_PREFIX + "/users/email/delete";

    //Phone
    public static final String PHONE_CHANGE = WEBSITE_PREFIX + "/phone/change";

    public static final String PHONE_SEND_CODE = WEBSITE_PREFIX + "/phone/sendCode";
    public static final String PHONE_VERIFY_CODE = WEBSITE_PREFIX + "/phone/verifyCode";

    //Images
    public static final String IMAGE_GET = WEBSITE_PREFIX + "/images/user";
    public static final String IMAGE_POST = WEBSITE_PREFIX + "/images";

    //User location
    public static final String LOCATION_GET = WEBSITE_PREFIX + "/locations/user";
    public static final String LOCATION_POST = WEBSITE_PREFIX + "/locations/me";

    //Time route
    public static final String TIME_GET = WEBSITE_PREFIX + "/time/now";

    //Setting route
    public static final String SETTING_GET = WEBSITE_PREFIX + "/settings/me";

    /**
     * USER_UPDATE, SETTING_GET and LOCATION_POST all end in /me.
     */
    public static final String USER_UPDATE = WEBSITE_PREFIX + "/users/me";
    //User
    public static final String GET_USER = WEBSITE_PREFIX + "/swipe/getUser";
    /**
     * getBoostUser sends a plain GET here with no query string. getUser calls it after each
     * GET_USER page, and the page path gets ?page= appended.
     */
    public static final String BOOST_PROFILE = WEBSITE_PREFIX + "/boostProfile";

    //Sound link(s)
    public static final String SOUND = WEBSITE_PREFIX + "/sounds";

    //Features
    public static final String GET_FEATURE = WEBSITE_PREFIX + "/feature";

    public static final String ISSUE_TOKEN = WEBSITE_PREFIX + "/accessToken";

    //Send message
    public static final String SEND_MESSAGE = WEBSITE_PREFIX + "/fcm/users/message";
    /**
     * Ends in a slash for a trailing segment, unlike SEND_MESSAGE.
     */
    public static final String GET_MESSAGE = WEBSITE_PREFIX + "/fcm/message/";
    public static final String UPDATE_FCM_TOKEN = WEBSITE_PREFIX + "/fcm/updateFcmID";
    public static final String GET_DM_USERS = WEBSITE_PREFIX + "/fcm/users";

    /**
     * Has no WEBSITE_PREFIX, so it resolves directly under base_url. It ends with access_token= so
     * the token can be concatenated as the query value.
     */
    public static final String LOGOUT = "/oauth/destroy?access_token=";

    //Initiate video call
    public static final String VIDEO_CALL = WEBSITE_PREFIX + "/calls";
    //Accept video call
    public static final String VIDEO_CALL_ACCEPT = WEBSITE_PREFIX + "/calls/respond";

    //Report
    public static final String REPORT_USER = WEBSITE_PREFIX + "/report/user";
}

package com.lannozo.lovelock.api.facebook;

import android.content.Context;

/**
 * Process-wide holder for Facebook calls. No Graph request is made yet, so it holds nothing.
 */
public class FacebookUtil {

    private static FacebookUtil mFacebookUtil;

    private FacebookUtil() {
    }

    public static synchronized FacebookUtil getInstance(Context context) {
        if (mFacebookUtil == null) {
            mFacebookUtil = new FacebookUtil();
        }
        return mFacebookUtil;
    }
}

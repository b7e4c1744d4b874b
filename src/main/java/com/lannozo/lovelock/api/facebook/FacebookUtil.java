package com.lannozo.lovelock.api.facebook;

import android.content.Context;

/**
 * Process-wide holder for Facebook calls. No Graph request is made yet, so it only keeps the
 * application context.
 */
public class FacebookUtil {

    private static FacebookUtil mFacebookUtil;
    private Context mContext;

    private FacebookUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Keeps the context from the first call. Later contexts are ignored.
     */
    public static synchronized FacebookUtil getInstance(Context context) {
        if (mFacebookUtil == null) {
            mFacebookUtil = new FacebookUtil(context);
        }
        return mFacebookUtil;
    }
}

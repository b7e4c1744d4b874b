/*
 * getInstance builds the queue on the first call and returns that same object afterwards.
 */
package com.lannozo.lovelock.utility;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the process.
 */
public class MyVolleyRequest {

    private static MyVolleyRequest mInstance;

    private RequestQueue mRequestQueue;

    private MyVolleyRequest(Context context) {
        // Building on the application context keeps the queue from holding the activity that first
        // asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized stops two threads from each making a queue.
     */
    public static synchronized MyVolleyRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyVolleyRequest(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}

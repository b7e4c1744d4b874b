/*
 * Stand-in for the Google Play services library: Play services are not here, so a built client
 * reports onConnectionFailed to the listener given to enableAutoManage on the main thread soon
 * after build(), and never onConnected. The screens that use it go on with typed input.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context context;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GoogleApiClient(Context context, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.failedListener = failedListener;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * The context the client was built with.
     */
    public Context getContext() {
        return context;
    }

    public void stopAutoManage(FragmentActivity activity) {
        handler.removeCallbacksAndMessages(null);
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
    }

    private void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult());
                }
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Accepted; onConnected never comes.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        /**
         * Accepted; the stand-in has no APIs to add.
         */
        public Builder addApi(String api) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, failedListener);
            client.connect();
            return client;
        }
    }
}

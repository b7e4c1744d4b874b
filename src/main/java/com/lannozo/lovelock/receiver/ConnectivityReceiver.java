package com.lannozo.lovelock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lannozo.lovelock.utility.Utils;

/**
 * Tells its listener when the device goes on or off line. Components register it with
 * LocalBroadcastManager under CONNECTIVITY_CHANGE.
 * <p>
 * The system's connectivity broadcast never reaches LocalBroadcastManager (and since Android 7
 * no receiver declared in the manifest gets it), so the first listener of the process starts a
 * relay: one instance made with the no-arg constructor, registered with the system on the
 * application context for as long as the process lives. On each change of the connected state it
 * sends CONNECTIVITY_CHANGE locally with the state in IS_CONNECTED.
 * <p>
 * Like a sticky broadcast, each new listener is also told the current state once, right after
 * the code that made it has registered it. MainActivity relies on that first event (it skips the
 * first "connected" one); PendingMessageService sends the queued messages on it.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public static final String CONNECTIVITY_CHANGE = "com.lannozo.lovelock.action.CONNECTIVITY_CHANGE";
    public static final String IS_CONNECTED = "is_connected";

    /**
     * The application context the relay is registered on; a new one (a new process, or a new
     * application under test) gets its own relay.
     */
    private static Context relayContext;
    /**
     * The state last handed on, so that a change of network that keeps the device on line
     * (Wi-Fi to mobile) is not reported.
     */
    private static boolean lastConnected;

    private ConnectivityChangeListener listener;

    public interface ConnectivityChangeListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    /**
     * The relay, and what the manifest may declare.
     */
    public ConnectivityReceiver() {
    }

    /**
     * The listener of the app is always a component (an activity or service); its context starts
     * the relay and reads the state for the first event.
     */
    public ConnectivityReceiver(final ConnectivityChangeListener listener) {
        this.listener = listener;
        if (listener instanceof Context) {
            final Context context = ((Context) listener).getApplicationContext();
            startRelay(context);
            // Posted, so it arrives after the caller has registered this receiver.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onNetworkConnectionChanged(Utils.Network.isConnected(context));
                }
            });
        }
    }

    private static synchronized void startRelay(Context context) {
        if (context == relayContext) return;
        relayContext = context;
        lastConnected = Utils.Network.isConnected(context);
        context.registerReceiver(new ConnectivityReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The system hands a new registration its last connectivity broadcast at once; the
            // listeners get the current state from their constructor instead.
            if (isInitialStickyBroadcast()) return;
            boolean isConnected = Utils.Network.isConnected(context);
            synchronized (ConnectivityReceiver.class) {
                if (isConnected == lastConnected) return;
                lastConnected = isConnected;
            }
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(CONNECTIVITY_CHANGE).putExtra(IS_CONNECTED, isConnected));
        } else if (CONNECTIVITY_CHANGE.equals(intent.getAction()) && listener != null) {
            listener.onNetworkConnectionChanged(intent.getBooleanExtra(IS_CONNECTED, false));
        }
    }
}

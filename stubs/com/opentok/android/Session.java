/*
 * Stand-in for the OpenTok SDK: there is no video service here, and no sound or picture is sent.
 * Sessions meet only within this process: Session objects connected to the same session id see
 * each other's published streams, so two call screens in one process reach each other. Every
 * SessionListener and PublisherListener call comes on the main thread, after the call that caused
 * it has returned.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    /**
     * The connected sessions of each session id.
     */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final String sessionId;
    private final List<Stream> published = new ArrayList<>();
    private SessionListener sessionListener;
    /**
     * Set by connect and cleared by disconnect, so a connect still pending when disconnect comes
     * does not happen.
     */
    private boolean wanted = false;
    private boolean connected = false;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError opentokError);
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The API key is accepted and not checked.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Connects (the token is accepted and not checked): onConnected, then onStreamReceived for
     * each stream already published in the session by others.
     */
    public void connect(String token) {
        wanted = true;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!wanted || connected) {
                    return;
                }
                connected = true;
                List<Session> others = new ArrayList<>(peers());
                peers().add(Session.this);
                if (sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
                for (Session other : others) {
                    for (Stream stream : other.published) {
                        if (sessionListener != null) {
                            sessionListener.onStreamReceived(Session.this, stream);
                        }
                    }
                }
            }
        });
    }

    /**
     * Publishes a stream: the publisher gets onStreamCreated, and every other session connected
     * to the same id gets onStreamReceived.
     */
    public void publish(final PublisherKit publisher) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                Stream stream = new Stream(publisher);
                published.add(stream);
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onStreamCreated(publisher, stream);
                }
                for (Session other : new ArrayList<>(peers())) {
                    if (other != Session.this && other.sessionListener != null) {
                        other.sessionListener.onStreamReceived(other, stream);
                    }
                }
            }
        });
    }

    /**
     * Accepted; the stand-in carries no media.
     */
    public void subscribe(Subscriber subscriber) {
    }

    /**
     * Leaves the session: the publishers get onStreamDestroyed, the other sessions onStreamDropped
     * for each stream this one published, and this session's listener onDisconnected.
     */
    public void disconnect() {
        wanted = false;
        if (!connected) {
            return;
        }
        connected = false;
        peers().remove(this);
        if (peers().isEmpty()) {
            CONNECTED.remove(sessionId);
        }
        final List<Stream> dropped = new ArrayList<>(published);
        published.clear();
        final List<Session> others = new ArrayList<>(peers());
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (Stream stream : dropped) {
                    if (stream.publisher.publisherListener != null) {
                        stream.publisher.publisherListener.onStreamDestroyed(stream.publisher, stream);
                    }
                    for (Session other : others) {
                        if (other.connected && other.sessionListener != null) {
                            other.sessionListener.onStreamDropped(other, stream);
                        }
                    }
                }
                if (sessionListener != null) {
                    sessionListener.onDisconnected(Session.this);
                }
            }
        });
    }

    private List<Session> peers() {
        List<Session> peers = CONNECTED.get(sessionId);
        if (peers == null) {
            peers = new ArrayList<>();
            CONNECTED.put(sessionId, peers);
        }
        return peers;
    }
}

/*
 * Working replacement for the media player library's player interface (not served by any registry here): the
 * calls a PlayerControlView makes on the player it controls.
 */
package com.google.android.exoplayer2;

public interface Player {
    /**
     * Nothing loaded, or loading failed.
     */
    int STATE_IDLE = 1;
    /**
     * Loading.
     */
    int STATE_BUFFERING = 2;
    /**
     * Loaded: playing when getPlayWhenReady() is true, paused otherwise.
     */
    int STATE_READY = 3;
    /**
     * Played to the end.
     */
    int STATE_ENDED = 4;

    /**
     * True plays (from the start again after STATE_ENDED), false pauses.
     */
    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    /**
     * Milliseconds played so far, 0 before the media is loaded.
     */
    long getCurrentPosition();

    /**
     * Length in milliseconds, 0 while unknown.
     */
    long getDuration();

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    interface EventListener {
        /**
         * Called on the main thread whenever playWhenReady or the playback state changes.
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }
}

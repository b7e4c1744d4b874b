package com.lannozo.lovelock.utility.voice;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;

/**
 * Plays one voice track from a URL in a player control view. The player waits for the play button.
 */
public class PlaybackUtil {

    private static PlaybackUtil mPlaybackUtil;
    private Context mContext;
    private SimpleExoPlayer player;

    private PlaybackUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PlaybackUtil getInstance(Context context) {
        if (mPlaybackUtil == null) {
            mPlaybackUtil = new PlaybackUtil(context);
        }
        return mPlaybackUtil;
    }

    /**
     * Loads the track at url and attaches the player to the view. A later call replaces the track.
     */
    public void initializePlayer(PlayerControlView playerControlView, String url) {
        if (player == null) {
            player = new SimpleExoPlayer(mContext);
        }
        player.prepare(Uri.parse(url));
        playerControlView.setPlayer(player);
    }

    /**
     * Releases the player; the next initializePlayer makes a new one.
     */
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

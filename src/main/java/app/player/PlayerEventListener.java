/*
 * Drives an ExoVideoPlayer from ExoPlayer state callbacks. When the player becomes ready it sets
 * playWhenReady, attaches the view, and resumes playback if ExoVideoPlayer.isActive allows it.
 * When playback ends it passes control to the player's listener as a playlist completion callback.
 * On an error it sets the player's state field to 3.
 */
package app.player;

import app.player.playlist.PlaylistManager;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

public class PlayerEventListener implements Player.EventListener {
    public final ExoVideoPlayer player;


    public PlayerEventListener(ExoVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 3: ready, 4: ended
        if (playbackState == Player.STATE_READY) {
            player.playWhenReady = true;//on ready
            player.attachView();
            if (ExoVideoPlayer.isActive(player))
                player.setPlayWhenReady();
        }

        // The player's listener must implement PlaylistManager.PlaybackCompletionCallback, or this
        // cast throws ClassCastException.
        if (playbackState == Player.STATE_ENDED) {
            ((PlaylistManager.PlaybackCompletionCallback) player.listener).onPlaybackCompleted();
        }
    }


    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // error state
        player.state = 3;
    }


}

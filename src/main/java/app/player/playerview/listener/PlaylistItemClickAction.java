/*
 * Click callback for a playlist: given the clicked position, it looks up that entry and asks the
 * shared player's queue to select it as the current track.
 */
package app.player.playerview.listener;

import app.player.Trackable;
import app.player.ExoVideoPlayer;
import app.player.controller.PlayerController;

import com.callarel.myplayer.player.service.MusicPlayer;

import kotlin.jvm.functions.Function1;

import java.util.List;

import live.coconut.player.playerview.MusicPlayerViewActivity;

public class PlaylistItemClickAction implements Function1 {
    public final List list;

    public PlaylistItemClickAction(MusicPlayerViewActivity activity, List list) {
        this.list = list;
    }

    @Override
    public Object invoke(Object o) {
        // The argument is an Integer position; positions at or past the list size are ignored, and
        // the call returns null either way.
        if (((Integer) o) < list.size()) {
            PlayerController controller = PlayerController.InstanceHolder.instance;
            Trackable item = (Trackable) list.get((int) o);
            MusicPlayer player = controller.player;
            // With no player on the controller the click does nothing; otherwise the queue's
            // playlist player is cast to ExoVideoPlayer before selectTrack.
            if (player != null) {
                ((ExoVideoPlayer) player.getQueue().playlistManager.player).selectTrack(item);
            }
        }

        return null;
    }
}

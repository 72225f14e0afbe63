/*
 * Turns media button broadcasts into commands on the shared PlayerController. Headset hook,
 * play/pause, play and pause all toggle playback based on the current state, while next and
 * previous skip tracks.
 */
package com.callarel.myplayer.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.player.controller.PlayerController;

/**
 * 远程控制接收
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key release is acted on, so one press, which sends down then up, triggers
        // exactly one command; intents without a key event are ignored.
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        // Key codes not listed here fall through the switch and are ignored.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                boolean isPlay = PlayerController.InstanceHolder.instance.isPlaying();
                if (isPlay) {
                    PlayerController.InstanceHolder.instance.pause();
                } else {
                    PlayerController.InstanceHolder.instance.play();
                }
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:{
                // The dedicated play and pause keys also toggle instead of forcing a state, so
                // pressing pause while paused starts playback.
                boolean isPlay = PlayerController.InstanceHolder.instance.isPlaying();
                if (isPlay) {
                    PlayerController.InstanceHolder.instance.pause();
                } else {
                    PlayerController.InstanceHolder.instance.play();
                }
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlayerController.InstanceHolder.instance.playNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlayerController.InstanceHolder.instance.playPrevious();
                break;
        }
    }
}

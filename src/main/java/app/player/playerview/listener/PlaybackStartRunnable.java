/*
 * Runnable that hands a response's JSON to the full-screen player activity's presenter so it can
 * register templates. Any exception is printed and swallowed.
 */
package app.player.playerview.listener;

import app.api.command.DemoApi;

import live.coconut.player.playerview.MusicPlayerFullScreenActivity;

public class PlaybackStartRunnable implements Runnable {
    public final MusicPlayerFullScreenActivity activity;
    public final DemoApi.DemoResponse item;

    public PlaybackStartRunnable(MusicPlayerFullScreenActivity activity, DemoApi.DemoResponse item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            // The catch keeps a bad payload from propagating out of run on whichever thread
            // executes it.
            activity.presenter.registerTemplates(item.json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

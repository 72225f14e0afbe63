/*
 * Media browser service that owns the playback objects. On creation it builds an ExoVideoPlayer
 * from the controller's page class and wraps it in a PlaylistManager, a PlaybackMonitor and a
 * PlaybackListener queue. It also creates a SleepTimer, the media notification manager and a media
 * session. Clients in the same process bind through LocalBinder to reach these objects directly,
 * and the queue's playlist and progress changes are republished on the EventBus. Media buttons are
 * routed to RemoteControlReceiver, the browse tree it serves is empty, and onDestroy tears down
 * what onCreate set up.
 */
package com.callarel.myplayer.player.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import app.player.controller.PlayerController;
import app.player.ExoVideoPlayer;
import app.player.core.media.event.PlaybackProgressEvent;
import app.player.core.media.event.PlaylistChangedEvent;
import app.player.monitor.MonitorRunnable;
import app.player.monitor.PlaybackMonitor;
import app.player.notification.MediaNotificationManager;
import app.player.listener.PlaybackListener;
import app.player.playlist.PlaylistManager;
import app.sleeptimer.SleepTimer;

import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.receiver.RemoteControlReceiver;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频播放服务
 */
public class MusicPlayer extends MediaBrowserServiceCompat{
    /**
     * Declared as the listener interface but always created as ExoVideoPlayer in onCreate;
     * onDestroy casts it back to release it.
     */
    public app.player.PlaybackListener videoPlayer;
    public PlaylistManager playlist;
    public MediaSessionCompat mediaSession;
    public PlaybackStateCompat.Builder playbackStateBuilder;
    public ComponentName mediaButtonReceiver;
    public AudioManager audioManager;
    public SleepTimer notifier;
    public PlaybackMonitor progressTracker;
    public PlaybackListener queue;
    public MediaNotificationManager mediaControls;

    /**
     * Bridges queue callbacks to the EventBus, so subscribers receive playlist and progress
     * updates without holding a reference to this service.
     */
    public PlaybackListener.PlayerListener playerListener = new PlaybackListener.PlayerListener() {
        @Override
        public void onVideosChanged(ArrayList<MediaModel> videoConnections) {
            EventBus.getDefault().post(new PlaylistChangedEvent(videoConnections));
        }
        @Override
        public void onInfoUpdated(long position, long duration) {
            EventBus.getDefault().post(new PlaybackProgressEvent(position, duration));
        }
    };


    public PlaybackListener getQueue() {
        return queue;
    }

    public PlaylistManager getPlaylist() {
        return playlist;
    }

    public SleepTimer getNotifier() {
        return notifier;
    }

    public PlaybackMonitor getProgressTracker() {
        return progressTracker;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made per bind, and each one only hands back this service instance.
        return new MusicPlayer.LocalBinder();
    }

    public class LocalBinder extends Binder{
        public MusicPlayer getService(){
            return MusicPlayer.this;
        }
    }

    /**
     * What PlaybackMonitor reports to each queue it polls for: the play state with the repeat and
     * shuffle modes, the current media, the progress, and the upcoming media.
     */
    public interface MusicPlayerListener {
        void onStateChanged(int playState, int repeatMode, int shuffleMode);

        void onMediaChanged(MediaModel media);

        void onProgressChanged(long position, long duration);

        void onPlaylistChanged(ArrayList<MediaModel> playlist);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The player receives whatever page class the shared controller holds at the moment the
        // service is created.
        videoPlayer = new ExoVideoPlayer(this, PlayerController.InstanceHolder.instance.pageClass);
        // Creation follows dependencies: the playlist wraps the player, the monitor takes the
        // playlist, and the queue takes both.
        playlist = new PlaylistManager(videoPlayer);
        progressTracker = new PlaybackMonitor(playlist);
        notifier = new SleepTimer(this);
        queue = new PlaybackListener(playlist,progressTracker);
        // Connects the queue to the EventBus bridge defined above.
        queue.listener = playerListener;
        try {
            // If construction throws RemoteException the trace is printed and mediaControls stays
            // null, which onDestroy checks for.
            mediaControls = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Routes media button broadcasts to RemoteControlReceiver through the AudioManager;
        // onDestroy unregisters the same component.
        mediaButtonReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        if (audioManager != null) {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }

        mediaSession = new MediaSessionCompat(this, "MusicPlayer");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        playbackStateBuilder = new PlaybackStateCompat.Builder();
        // 可用操作: 播放 / 播放暂停切换
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
        mediaSession.setCallback(null);
        // The session token is what MediaBrowser clients use to connect to this session.
        setSessionToken(mediaSession.getSessionToken());
    }
    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String s, int i, @Nullable Bundle bundle) {
        // Every client gets the same root, whatever its package, uid or hints.
        return new BrowserRoot("media_root_id", null);
    }
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // A parent id of "empty_root_id" gets a null result; any other id, including the
        // "media_root_id" root above, gets an empty list.
        if(TextUtils.equals("empty_root_id", parentId)) {
            result.sendResult(null);
            return;
        }
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        result.sendResult(mediaItems);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressTracker != null) {
            // Drops every pending message on the monitor's handler, then posts one MonitorRunnable
            // to run 500 ms later.
            progressTracker.handler.removeCallbacksAndMessages(null);
            progressTracker.handler.postDelayed(new MonitorRunnable(progressTracker), 500);
        }
        if (mediaControls != null) {
            mediaControls.stopForegroundService();
        }
        // The cast holds because onCreate always assigns an ExoVideoPlayer here.
        if (videoPlayer != null) {
            ((ExoVideoPlayer) videoPlayer).release();
        }
        if (audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }
        if(notifier != null) {
            notifier.stop();
            // Cleared after stopping so the timer is not stopped a second time.
            notifier = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives; the incoming intent is not read.
        return START_NOT_STICKY;
    }
}

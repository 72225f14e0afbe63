package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import app.player.download.SelectedTrack;
import app.player.playlist.PlaylistManager;

import com.callarel.myplayer.player.model.MediaModel;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays media through player once prepare has created it, and otherwise through fallbackPlayer. A
 * state of 0 or 2 counts as playing, and 1 as paused.
 */
public class ExoVideoPlayer implements PlaybackListener, AudioManager.OnAudioFocusChangeListener {
    @NonNull
    public DefaultTrackSelector trackSelector;
    public Context appContext;
    public ViewGroup container;
    public PlaybackListener.Callback listener;
    public Class<? extends EventDispatcher> playerClass;
    public EventDispatcher fallbackPlayer;

    public AudioManager audioManager;
    public boolean focusPending;
    public MediaModel media;
    /**
     * 最后一次状体播放状态
     */
    public int state = 1;
    /**
     * True while noisyReceiver is registered. It guards both registering and unregistering so
     * neither happens twice.
     */
    public volatile boolean prepared;
    public Boolean playWhenReady = false;
    public SimpleExoPlayer player;
    @NonNull
    public TrackNameProvider trackNameProvider;


    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public TextureView textureView;

    /**
     * Track selector, renderer factory and texture view are built here, but player is created
     * later in prepare. If fallbackPlayer fails to construct, the error is logged and construction
     * is retried in play.
     */
    public ExoVideoPlayer(Context context, Class<? extends EventDispatcher> cls) {
        appContext = context.getApplicationContext();
        trackSelector = new DefaultTrackSelector(
                DefaultTrackSelector.Parameters.getDefaults(appContext), new AdaptiveTrackSelection.Factory(
        ));
        trackNameProvider = new DefaultTrackNameProvider(appContext.getResources());
        // While true, a focus gain does not resume playback.
        focusPending = true;

        audioManager = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);
        textureView = new TextureView(appContext);
        // textureListener is a field initializer, so it is already non-null when this constructor
        // body runs, even though it is declared further down.
        textureView.setSurfaceTextureListener(textureListener);
        playerClass = cls;
        try {
            fallbackPlayer = cls.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取当前音视频所有音轨，每个音轨可能有多个分轨
     */
    @NonNull
    public List getTracks() {
        // Stays empty until a player exists and the selector has mapped track info.
        List list = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (player == null || mappedTrackInfo == null) {
            return list;
        }
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            int type = player.getRendererType(rendererIndex);
            // 只取音频(1)和视频(2)轨道
            if (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO) {
                for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {
                    // Tracks within each group are added from the highest index down, and only
                    // tracks that have a format are kept.
                    for (int trackIndex = trackGroupArray.get(groupIndex).length - 1; trackIndex >= 0; trackIndex--) {
                        SelectedTrack track = new SelectedTrack(mappedTrackInfo, rendererIndex, groupIndex, trackIndex, type, trackNameProvider);
                        if (track.hasFormat()) {
                            list.add(track);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 状态 0（播放中）或 2 视为正在播放
     */
    public final boolean isPlayingState() {
        return state == 2 || state == 0;
    }

    /**
     * Changing media releases the current player, so the next prepare builds a fresh one.
     */
    public void setMedia(MediaModel media) {
        this.media = media;
        release();
    }

    /**
     * Setting focusPending here means a later focus gain will not resume playback.
     */
    public void pause() {
        state = 1;
        setFocusPending(true);
    }

    /**
     * Does nothing without media. Otherwise it registers noisyReceiver once, requests focus, and
     * then either resumes player or hands the URL to fallbackPlayer.
     */
    public void play() {
        if (media == null) {
            return;
        }
        try {
            if (!prepared) {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
                prepared = true;
            }
        } catch (Exception ignored) {
        }
        state = 0;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (player != null) {
            resumePlayback();
        } else {
            //尝试用其他播放器
            if (fallbackPlayer == null) {
                try {
                    fallbackPlayer = playerClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            EventDispatcher.Handler callback =
                    new ExoVideoPlayer.Callback(this);
            fallbackPlayer.dispatch(media.url, callback);
        }
    }

    /**
     * Hands the player the saved texture's Surface, made once and kept in surface. Leaves
     * focusPending true.
     */
    public final void resumePlayback() {
        if (surfaceTexture != null && player != null) {
            if (surface == null) surface = new Surface(surfaceTexture);
            player.setVideoSurface(surface);
        }
        focusPending = true;
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        state = 0;
    }

    /**
     * Both steps are guarded, so repeated calls do nothing further. playWhenReady is reset either
     * way.
     */
    public final void release() {
        try {
            if (prepared) {
                appContext.unregisterReceiver(noisyReceiver);
                prepared = false;
            }
        } catch (Exception ignored) {
        }
        if (player != null) {
            player.stop(false);
            player.release();
            player = null;
        }
        playWhenReady = false;
    }

    public final void setPlayWhenReady() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * 监控音频焦点
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a duck loss clears focusPending, so only a gain that follows ducking resumes
        // playback. Full and transient losses leave playback paused.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    if (isPlayingState()) {
                        setFocusPending(false);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player != null) {
                    if (isPlayingState()) {
                        setFocusPending(true);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!focusPending) {
                    resumePlayback();
                }
                break;
        }
    }

    /**
     * Only a SelectedTrack with a format is applied; other tracks are ignored. The override is
     * keyed by period index and track group, and any exception is logged and dropped.
     */
    public void selectTrack(@NonNull Trackable track) {
        try {
            if (track instanceof SelectedTrack && ((SelectedTrack) track).format != null) {
                SelectedTrack trackTrackable = (SelectedTrack) track;
                DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(
                        trackTrackable.groupIndex,
                        trackTrackable.trackIndex);
                DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
                int i = trackTrackable.periodIndex;
                TrackGroupArray trackGroup = trackTrackable.mappedTrackInfo.getTrackGroups(i);
                // An existing override for the group is replaced; only an equal one is left as is.
                parametersBuilder.setSelectionOverride(i, trackGroup, override);
                // Pushes the edited parameters back to the selector, which is when the override
                // takes effect.
                trackSelector.setParameters(parametersBuilder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs player, container and textureView. The view is moved from any other parent into
     * container, and nothing happens if it is already there.
     */
    public void attachView() {
        if (player == null) {
            return;
        }
        if (container == null) {
            return;
        }
        if (textureView == null) {
            return;
        }
        if (textureView != null && textureView.getParent() != null) {
            //已存在
            if (textureView.getParent() == container) {
                return;
            }
            ((ViewGroup) textureView.getParent()).removeViewInLayout(textureView);
        }
        //新增
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        container.addView(textureView, lp);
    }

    public static boolean isActive(ExoVideoPlayer videoPlayer) {
        return videoPlayer.isPlayingState();
    }

    /**
     * Acts only while state counts as playing and a source is given. The player is built and wired
     * on first use. On failure, listener must be a PlaylistManager.PlaybackCompletionCallback.
     */
    public static void prepare(ExoVideoPlayer videoPlayer, MediaSource mediaSource) {
        if (!videoPlayer.isPlayingState() || mediaSource == null) {
            return;
        }
        if (videoPlayer.player == null) {
            Context context = videoPlayer.appContext;
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            videoPlayer.player = new SimpleExoPlayer.Builder(context, renderersFactory)
                    .setTrackSelector(videoPlayer.trackSelector).build();
            if (videoPlayer.surfaceTexture != null) {
                videoPlayer.player.setVideoSurface(new Surface(videoPlayer.surfaceTexture));
            }
            PlayerEventListener eventListener = new PlayerEventListener(videoPlayer);
            videoPlayer.player.addListener(eventListener);
            VideoSizeListener sizeListener = new VideoSizeListener(videoPlayer);
            videoPlayer.player.addVideoListener(sizeListener);
        }
        try {
            videoPlayer.player.setPlayWhenReady(true);
            videoPlayer.player.prepare(mediaSource, true, true);
        } catch (Exception e) {
            ((PlaylistManager.PlaybackCompletionCallback) videoPlayer.listener).onPlaybackCompleted();
        }
    }

    /**
     * DASH, SmoothStreaming and HLS each have their own factory, and C.TYPE_OTHER uses the generic
     * factory. Any other type throws.
     */
    public static MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        int type = Util.inferContentType(uri, null);
        if (type == C.TYPE_DASH) {
            return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        if (type == C.TYPE_SS) {
            return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        if (type == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        if (type == C.TYPE_OTHER) {
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory,
                    new DefaultExtractorsFactory());
            return factory.createMediaSource(uri);
        }
        throw new IllegalStateException("Unsupported type: " + type);
    }

    /**
     * Always pauses the player and sets state to 1. The flag only decides whether a later focus
     * gain resumes.
     */
    public final void setFocusPending(boolean z) {
        focusPending = z;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        state = 1;
    }

    /**
     * Registered only between play and release, as tracked by prepared.
     */
    public final IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");

    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses on the noisy broadcast only while the state counts as playing.
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()) && isActive(ExoVideoPlayer.this)) {
                pause();
            }
        }
    };

    public final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The first texture is kept. Later views are handed the saved texture, so the player
            // keeps the same surface when the view is reattached.
            if (surfaceTexture == null) {
                surfaceTexture = surface;
            } else {
                textureView.setSurfaceTexture(surfaceTexture);
            }
            if (player != null) {
                if (ExoVideoPlayer.this.surface != null) {
                    // The previous Surface is released before a new one wraps the saved texture.
                    ExoVideoPlayer.this.surface.release();
                }
                ExoVideoPlayer.this.surface = new Surface(surfaceTexture);
                player.setVideoSurface(ExoVideoPlayer.this.surface);
            }
        }


        /**
         *  <p>
         *  <p>Invoked when the specified {@link TextureView} and its SurfaceTexture are about to be
         *  destroyed.
         *  <p>
         *  <p>If returns true, no rendering should happen inside the surface texture after this method
         *  is invoked. If returns false, the client needs to call {@link SurfaceTexture#release()}.
         *  Most applications should return true.
         *  <p>
         *  <p>Post condition: if the texture is going to be destroyed, the client needs to release it.
         *
         * @param surface The surface about to be destroyed
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false keeps the SurfaceTexture alive after the view is destroyed, so
            // onSurfaceTextureAvailable can attach it again.
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Handed with the media URL to fallbackPlayer, which resolves the URL and then prepares
     * videoPlayer with the resulting media source.
     */
    public static class Callback implements EventDispatcher.Handler {
        public final ExoVideoPlayer videoPlayer;

        public Callback(ExoVideoPlayer videoPlayer) {
            this.videoPlayer = videoPlayer;
        }
    }

}

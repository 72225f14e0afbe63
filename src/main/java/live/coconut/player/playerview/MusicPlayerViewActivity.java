/*
 * Drives the full player screen: a drag-to-dismiss list whose header holds the playback controls,
 * a video or cover-art area, and optional helper and native-ad rows, while the rows below show the
 * play queue. User input goes to the shared controller InstanceHolder.instance. The controller's
 * state, metadata, queue and progress come back as EventBus events handled on the main thread.
 * onPlayerConnected and onResume call the same handlers directly so the views catch up at once,
 * and each of the four player handlers first checks that its view exists. A TangramHost loads
 * server-driven screens for lifecycle keys, menu queries and incoming messages.
 */
package live.coconut.player.playerview;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.controller.PlayerController.InstanceHolder;
import app.player.ExoVideoPlayer;
import app.player.download.SelectedTrack;
import app.player.core.media.event.MediaChangedEvent;
import app.player.core.media.event.PlaybackProgressEvent;
import app.player.core.media.event.PlaybackStateChanged;
import app.player.core.media.event.PlaylistChangedEvent;
import ads.style.StyledNativeAdView;
import ads.style.NativeAdLoader;
import app.api.command.DemoApi;
import app.api.request.ApiCallback;
import app.api.request.ApiCommand;
import ads.pages.model.PageInfo;
import ads.callback.Callback;
import app.player.playerview.listener.ItemSelectHandler;
import app.player.playerview.listener.PlaylistItemClickAction;
import app.player.playerview.listener.SeekProgressListener;
import app.tangram.loader.TangramHost;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.callarel.myplayer.player.act.BaseMusicActivity;
import com.callarel.myplayer.player.model.MediaModel;
import com.callarel.myplayer.player.service.MusicPlayer;
import com.facebook.ads.NativeAdLayout;
import com.squareup.picasso.Picasso;
import com.thefuntasty.hauler.HaulerView;

import live.coconut.sleeptimer.ui.SleepTimerActivity;
import com.media.app.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MusicPlayerViewActivity extends BaseMusicActivity implements View.OnClickListener, Callback {

    /**
     * When true, onPlayerDurationChanged leaves the seek bar and time labels alone, so progress
     * events do not overwrite them.
     */
    public boolean tracking;
    public RecyclerView recyclerView;
    /**
     * Its header is the container built in onCreate, and its rows are the current queue.
     */
    public BaseAdapter adapter;
    /**
     * Shared by the delayed queue refresh and the delayed native-ad load; onCreate clears it
     * before posting an ad load, and onDestroy clears it entirely.
     */
    public Handler handler = new Handler();
    /**
     * Latest playlist from a queue event, read when queueUpdater runs rather than when the event
     * arrives.
     */
    public ArrayList<MediaModel> queue = null;

    public HaulerView haulerView;
    public RelativeLayout controlOverlay;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView titleView;
    public TextView subTitleView;
    public ImageView moreView;
    public ImageView closeView;
    public ImageView timerView;
    public ImageButton playButton;
    public ImageButton nextButton;
    public ImageButton prevButton;
    public ImageButton shuffleButton;
    public ImageButton repeatButton;
    public ImageButton fullScreenButton;
    public ImageButton settingButton;
    public SeekBar durationSeekBar;
    public ProgressBar progressBar;
    public FrameLayout videoContainer;
    public LinearLayout floatHelperView;

    /**
     * Posted with a 100 ms delay and removed before each repost. Several queue events within that
     * window cause only one adapter refresh, using the last playlist stored.
     */
    public Runnable queueUpdater = new Runnable() {
        @Override
        public void run() {
            adapter.setNewData(queue);
        }
    };
    public TangramHost jsHelper;
    public StyledNativeAdView nativeAdView;



    /**
     * Replays the controller's current play state, metadata, queue and position through the event
     * handlers so the screen matches the player right after connecting. It stops if there is no
     * player yet, and it swallows any exception from these reads.
     */
    @Override
    public void onPlayerConnected() {
        super.onPlayerConnected();
        try {
            if (InstanceHolder.instance.player == null) return;
            onPlayerStateEvent(new PlaybackStateChanged(InstanceHolder.instance.getPlayState(), InstanceHolder.instance.getRepeatMode(), InstanceHolder.instance.getShuffleMode()));
            onPlayerMetadataChangedEvent(new MediaChangedEvent(InstanceHolder.instance.getCurrentMedia()));
            onPlayerQueueChangedEvent(new PlaylistChangedEvent(InstanceHolder.instance.getPlaylist()));
            onPlayerDurationChanged(new PlaybackProgressEvent(InstanceHolder.instance.getPosition(), InstanceHolder.instance.getDuration()));
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns null in audio-only mode, after putting the cover image into the container; otherwise
     * it returns the header's video container for the player to draw into. In audio mode each call
     * rebuilds the cover, and onResume calls it twice.
     */
    public ViewGroup getVideoContainer() {
        SharedPreferences preferences = getSharedPreferences("CCCONFIG", Context.MODE_PRIVATE);
        // In audio-only mode the container shows the cover art and is not handed to the player.
        if (preferences.getInt("AUDIO", 0) == 1) {
            showAudioCover();
            return null;
        }

        return videoContainer;
    }

    /**
     * Slides the window in from the bottom edge over 250 ms; onCreate calls it before
     * setContentView.
     */
    public void setupEnterTransition() {
        Slide slide = new Slide();
        slide.setSlideEdge(Gravity.BOTTOM);
        slide.setDuration(250);
        getWindow().setEnterTransition(slide);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled, and only when result data came back; its MESSAGE
        // extra is loaded as a screen.
        if (requestCode == 2723) {
            if (data != null) {
                String message = data.getStringExtra("MESSAGE");
                jsHelper.loadScreen(message);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Lets the screen engine react to the back key before the default handling closes the
        // activity. The null check covers calls made after onDestroy has cleared jsHelper.
        if (jsHelper != null) jsHelper.loadScreenByKey("onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEnterTransition();
        setContentView(R.layout.activity_player_view);

        // Creates the engine for server-driven screens; its screen templates arrive asynchronously
        // from the request below.
        jsHelper = new TangramHost(this, null, null);
        ApiCommand command = jsHelper.getScreenEngine();

        HashMap<String, Object> map = new HashMap<>();
        map.put("screenId", "SCREEN.MUSICPLAYER.REQUEST");
        command.request(map, new ApiCallback<DemoApi.DemoResponse>() {
            @Override
            public void onResult(DemoApi.DemoResponse response) {
                // The result is posted to the main looper so the templates are registered on the
                // UI thread. A failed registration is only printed.
                new Handler(getApplicationContext().getMainLooper()).post(() -> {
                    try {
                        jsHelper.registerTemplates(response.json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });

        haulerView = findViewById(R.id.haulerView);
        haulerView.setKeepScreenOn(true);
        // Dragging the view far enough dismisses it and finishes the activity; the null return
        // satisfies the listener's Kotlin Unit result.
        haulerView.setOnDragDismissedListener(direction -> {
            finish();
            return null;
        });

        recyclerView = findViewById(R.id.rvRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new BaseAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // Tapping a queue row passes position + 1 to moveQueueItemToNext, then scrolls back to the
        // top so the header controls are in view.
        adapter.setOnItemClickListener((adapter, view, position) -> {
            InstanceHolder.instance.moveQueueItemToNext(position + 1);
            recyclerView.scrollToPosition(0);
        });

        // Only taps on a row's accessory view open that item's menu; other child taps are ignored.
        adapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.accessoryFrameView) {
                openItemMoreQuery(position);
            }
        });

        View headerView = View.inflate(this, R.layout.player_view, null);
        // Vertical container that becomes the adapter header: the player view, then the
        // overlay-permission helper if needed, then a native-ad view if one is configured.
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Loads the youtubeLink value of the current media's JSON as a screen. It does nothing
        // when no media is current.
        headerView.findViewById(R.id.btYb).setOnClickListener(v -> {
            MediaModel current = InstanceHolder.instance.getCurrentMedia();
            if (current == null) return;
            String ybUrl = ((JSONObject) current.json).optString("youtubeLink");
            jsHelper.loadScreen(ybUrl);
        });

        // The helper row is added only without overlay permission. Tapping it requests the
        // permission, and onResume removes it once the permission is granted.
        if (!hasOverlayPermission()) {
            floatHelperView = (LinearLayout) View.inflate(this, R.layout.layout_float_helper, null);
            container.addView(floatHelperView);
            floatHelperView.setOnClickListener(v -> {
                requestOverlayPermission();
            });
        }

        SharedPreferences preferences = getSharedPreferences("CCCONFIG", Context.MODE_PRIVATE);
        // The NATIVE_ADS_NET value picks the ad branch: ADMOB and FAN each add their own view
        // type, and the default NO, or any other value, adds no ad.
        String adsNet = preferences.getString("NATIVE_ADS_NET", "NO");
        if (adsNet.equals("ADMOB")) {
            nativeAdView = new StyledNativeAdView(this, R.layout.gnt_small_template_view);
            container.addView(nativeAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Clears anything pending on the shared handler, then loads the ad 200 ms later with
            // the key read from preferences at that moment.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                String adsKey = preferences.getString("ADMOB_NATIVE_ADS_KEY", "");
                NativeAdLoader.loadGoogleNativeAd(this, adsKey, nativeAdView);
            }, 200);
        } else if (adsNet.equals("FAN")) {
            NativeAdLayout adContainer = new NativeAdLayout(this);
            container.addView(adContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                String adsKey = preferences.getString("FAN_NATIVE_ADS_KEY", "");
                NativeAdLoader.loadFacebookNativeAd(this, adsKey, adContainer);
            }, 200);
        }
        // Set after the optional rows are added, so the header already contains all of them.
        adapter.setHeaderView(container);

        controlOverlay = headerView.findViewById(R.id.controlOverlay);
        videoContainer = headerView.findViewById(R.id.videoView);
        progressBar = headerView.findViewById(R.id.progress);
        titleView = headerView.findViewById(R.id.title);
        subTitleView = headerView.findViewById(R.id.subTitle);
        startTimeView = headerView.findViewById(R.id.tvTimeStart);
        endTimeView = headerView.findViewById(R.id.tvTimeEnd);
        durationSeekBar = headerView.findViewById(R.id.sbDuration);

        playButton = headerView.findViewById(R.id.btPlay);
        nextButton = headerView.findViewById(R.id.btNext);
        prevButton = headerView.findViewById(R.id.btPrev);

        shuffleButton = headerView.findViewById(R.id.btShuffle);
        fullScreenButton = headerView.findViewById(R.id.btFullScreen);
        repeatButton = headerView.findViewById(R.id.btRepeat);
        closeView = headerView.findViewById(R.id.close);
        moreView = headerView.findViewById(R.id.more);
        settingButton = headerView.findViewById(R.id.btSetting);
        timerView = headerView.findViewById(R.id.btTimer);

        closeView.setOnClickListener(v -> onBackPressed());

        // Lists the labels of the active player's selectable tracks in a single-choice dialog.
        // With no player, or with no tracks, no dialog opens. The labels are built in the same
        // order as the track list, so the handler's index picks the matching track.
        settingButton.setOnClickListener(v -> {
            MusicPlayer player = InstanceHolder.instance.player;
            List<SelectedTrack> label;
            if (player == null) {
                label = Collections.emptyList();
            } else {
                // Casts the queue's playlist player to ExoVideoPlayer to get its tracks; any other
                // player type would throw here.
                ExoVideoPlayer activePlayer = (ExoVideoPlayer) player.getQueue().playlistManager.player;
                label = activePlayer.getTracks();
            }

            ArrayList<String> temp = new ArrayList<>();
            for (SelectedTrack track : label) temp.add(track.label);
            if (label.size() != 0) {
                PlaylistItemClickAction action = new PlaylistItemClickAction(MusicPlayerViewActivity.this, label);
                MaterialDialog dialog = new MaterialDialog(MusicPlayerViewActivity.this, MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
                // This local name hides the activity's handler field inside the lambda.
                ItemSelectHandler handler = new ItemSelectHandler(temp, action);
                DialogListExtKt.listItems(dialog, null, temp, null, true, handler);
                dialog.show();
            }
        });
        timerView.setOnClickListener(v -> {
            startActivity(new Intent(this, SleepTimerActivity.class));
        });

        controlOverlay.setOnClickListener(v -> toggleControls());
        videoContainer.setOnClickListener(v -> toggleControls());
        videoContainer.setKeepScreenOn(true);
        // Starts fully visible, so the toggleControls call 250 ms later fades the controls out and
        // hides them once the screen has opened.
        controlOverlay.setAlpha(1.0f);
        new Handler().postDelayed(this::toggleControls, 250);

        // Tints the seek bar's track and thumb with the accent colour.
        durationSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        durationSeekBar.getThumb().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        // The listener gets the activity itself so it can reach its fields during a drag.
        durationSeekBar.setOnSeekBarChangeListener(new SeekProgressListener(this));

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        moreView.setOnClickListener(this);

        // Registered last, so event handlers only start running after every view above has been
        // looked up.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Detaches the video container from its parent and empties it before detaching the video
        // view from the controller. Any exception here is ignored so the cleanup below still runs.
        try {
            ViewGroup parent = (ViewGroup) videoContainer.getParent();
            parent.removeView(videoContainer);
            videoContainer.removeAllViewsInLayout();
            videoContainer = null;
            if (nativeAdView != null) nativeAdView.destroy();
        } catch (Exception ignored) {
        }
        handler.removeCallbacksAndMessages(null);
        // Released and nulled here; the lifecycle hooks check jsHelper for null for this reason.
        jsHelper.release();
        jsHelper = null;
        InstanceHolder.instance.attachVideoView(null);
        super.onDestroy();
        // Unregistered after super.onDestroy; until then, the null checks in the handlers guard
        // against the cleared container.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btPlay:
                if (InstanceHolder.instance.isPlaying()) InstanceHolder.instance.pause();
                else InstanceHolder.instance.play();
                break;
            case R.id.btNext:
                InstanceHolder.instance.playNext();
                break;
            case R.id.btPrev:
                InstanceHolder.instance.playPrevious();
                break;
            case R.id.btShuffle:
                // Toggles between shuffle 1 and 0; any value other than 1 switches shuffle to 1.
                if (InstanceHolder.instance.getShuffleMode() == 1) {
                    InstanceHolder.instance.setShuffleMode(0);
                } else {
                    InstanceHolder.instance.setShuffleMode(1);
                }
                break;
            case R.id.btRepeat:
                // Cycles the repeat mode through 0, 1 and 2; for example, 2 + 1 = 3 and 3 % 3 = 0
                // wraps back to 0.
                InstanceHolder.instance.setRepeatMode((InstanceHolder.instance.getRepeatMode() + 1) % 3);
                break;
            case R.id.btFullScreen:
                startActivity(new Intent(this, MusicPlayerFullScreenActivity.class));
                break;
            case R.id.more:
                openMoreQuery();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the playerMoreQuery screen of the queue item at this row index, reading the playlist
     * directly by that index.
     */
    public final void openItemMoreQuery(int position) {
        MediaModel mediaModel = InstanceHolder.instance.getPlaylist().get(position);
        if (mediaModel == null) return;
        String moreQuery = ((JSONObject) mediaModel.json).optString("playerMoreQuery");
        jsHelper.loadScreen(moreQuery);
    }

    /**
     * Same as openItemMoreQuery, but for the currently playing media; it does nothing when nothing
     * is current.
     */
    public final void openMoreQuery() {
        MediaModel current = InstanceHolder.instance.getCurrentMedia();
        if (current == null) return;
        String moreQuery = ((JSONObject) current.json).optString("playerMoreQuery");
        jsHelper.loadScreen(moreQuery);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJSMessageEvent(PageInfo pageInfo) {
        // A posted PageInfo's label is used as a screen key for the engine.
        jsHelper.loadScreenByKey(pageInfo.label);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (jsHelper != null) jsHelper.loadScreenByKey("onPause");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerDurationChanged(PlaybackProgressEvent event) {
        if (durationSeekBar == null) return;
        long currentPosition = event.position;
        long duration = event.duration;
        // Updates only while no drag is in progress and the duration is known. The seek bar uses
        // milliseconds and the labels use whole seconds. For example, a position of 65000 and a
        // duration of 245000 give 01:05 and 04:05.
        if (!this.tracking && duration > 0) {
            durationSeekBar.setMax((int) duration);
            durationSeekBar.setProgress((int) currentPosition);
            startTimeView.setText(DateUtils.formatElapsedTime(currentPosition / 1000));
            endTimeView.setText(DateUtils.formatElapsedTime(duration / 1000));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerMetadataChangedEvent(MediaChangedEvent event) {
        if (titleView == null) return;
        MediaModel m = event.media;
        if (m != null) {
            // Sets the activity title as well as the header's title and subtitle; a null media
            // leaves them unchanged.
            setTitle(m.title);
            titleView.setText(m.title);
            subTitleView.setText(m.subtitle);
        }

        SharedPreferences preferences = getSharedPreferences("CCCONFIG", Context.MODE_PRIVATE);
        // In audio-only mode the cover is rebuilt so it shows the new track's artwork.
        if (preferences.getInt("AUDIO", 0) == 1) {
            showAudioCover();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerQueueChangedEvent(PlaylistChangedEvent event) {
        if (adapter == null) return;
        queue = event.playlist;
        // Debounces the adapter refresh through queueUpdater instead of updating the list right
        // away.
        handler.removeCallbacks(queueUpdater);
        handler.postDelayed(queueUpdater, 100);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerStateEvent(PlaybackStateChanged stateEvent) {
        if (progressBar == null) return;
        int state = stateEvent.playState;
        int repeat = stateEvent.repeatMode;
        int shuffle = stateEvent.shuffleMode;

        // Only play state 2 shows the loading spinner; states 0, 1, 3 and 4 hide it, and any other
        // value leaves it unchanged.
        switch (state) {
            case 0:
                progressBar.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                break;
            case 2:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 3:
            case 4:
                progressBar.setVisibility(View.GONE);
                break;
        }

        // States 0 and 2 show the pause icon; every other state shows the play icon.
        switch (state) {
            case 0:
            case 2:
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_pause));
                break;
            default:
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_play));
                break;
        }

        // Repeat modes 1 and 2 are drawn in the accent colour, with 2 using the repeat-one icon;
        // mode 0 uses the unselected colour. Values outside 0 to 2 leave the button unchanged.
        switch (repeat) {
            case 1:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                break;
            case 0:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(getResources().getColor(R.color.colorUnselect));
                break;
        }
        // Shuffle 1 is drawn in the accent colour and 0 in the unselected colour; other values
        // leave the button unchanged.
        switch (shuffle) {
            case 1:
                shuffleButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                break;
            case 0:
                shuffleButton.setColorFilter(getResources().getColor(R.color.colorUnselect));
                break;
        }
    }

    @Override
    public void onOverlayPermissionResult(boolean hasPermission) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (jsHelper != null) jsHelper.loadScreenByKey("onResume");
        // Once overlay permission has been granted, the helper row is removed from the header if
        // it is still attached.
        if (hasOverlayPermission()) {
            if (floatHelperView != null) {
                ViewGroup p = (ViewGroup) floatHelperView.getParent();
                if (p != null) {
                    p.removeView(floatHelperView);
                }
            }
        }

        // The sleep-timer icon is accented while the timer is running and white otherwise; it is
        // left unchanged when there is no timer.
        if (timerView != null && InstanceHolder.instance.getSleepTimer() != null) {
            timerView.setColorFilter(InstanceHolder.instance.getSleepTimer().running ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
        }
        // In audio-only mode getVideoContainer returns null, so no view is attached and the cover
        // is shown instead.
        if (getVideoContainer() != null) InstanceHolder.instance.attachVideoView(getVideoContainer());

        // Same resync as in onPlayerConnected, so changes made while the screen was hidden show up
        // on return.
        try {
            if (InstanceHolder.instance.player == null) return;
            onPlayerStateEvent(new PlaybackStateChanged(InstanceHolder.instance.getPlayState(), InstanceHolder.instance.getRepeatMode(), InstanceHolder.instance.getShuffleMode()));
            onPlayerMetadataChangedEvent(new MediaChangedEvent(InstanceHolder.instance.getCurrentMedia()));
            onPlayerQueueChangedEvent(new PlaylistChangedEvent(InstanceHolder.instance.getPlaylist()));
            onPlayerDurationChanged(new PlaybackProgressEvent(InstanceHolder.instance.getPosition(), InstanceHolder.instance.getDuration()));
        } catch (Exception ignored) {

        }
    }

    public final void toggleControls() {
        // Decides the direction from the current alpha. Only a fully hidden overlay fades in; any
        // other alpha, including one partway through a fade, fades out.
        if (controlOverlay.getAlpha() == 0.0f) {

            // Made visible before fading in, because the fade-out leaves it GONE.
            controlOverlay.setVisibility(View.VISIBLE);
            controlOverlay.animate().alpha(1).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();

        } else {
            controlOverlay.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden only after the fade ends, so the fade stays visible, and GONE also
                    // stops the overlay from taking taps while hidden.
                    controlOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }


    public void showAudioCover() {
        try {
            // Replaces anything in the container with one full-size, center-cropped image and
            // loads the current media's artwork into it. With no current media, the image stays
            // empty. Exceptions are swallowed, for example when the container is already null
            // after onDestroy.
            videoContainer.removeAllViews();
            ImageView imageView = new ImageView(this);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(param);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            videoContainer.addView(imageView);
            MediaModel linkItem = InstanceHolder.instance.getCurrentMedia();
            if (linkItem != null) {
                Picasso.get().load(linkItem.artworkUrl).into(imageView, null);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onMessage(String message) {
        // Messages received through the ads Callback interface are loaded as screens by the
        // engine.
        jsHelper.loadScreen(message);
    }
}

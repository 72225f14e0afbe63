/*
 * Shows a full-screen player for the shared PlayerController, with either its video output or,
 * when the CCCONFIG preference AUDIO is 1, the current track's artwork. onCreate wires the
 * buttons, seek bar and tap gestures to controller calls. It then pushes the controller's current
 * state through the same three handlers that EventBus calls later on the main thread. The
 * isTracking flag is shared between the seek bar listener and the progress handler. A TangramHost
 * presenter receives lifecycle keys and PageInfo labels and is released in onDestroy.
 */
package live.coconut.player.playerview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.api.command.DemoApi;
import app.api.request.ApiCommand;
import ads.pages.model.PageInfo;
import app.tangram.loader.TangramHost;
import app.player.playerview.listener.PlaybackStartRunnable;

import com.squareup.picasso.Picasso;

import com.callarel.myplayer.player.act.BaseMusicActivity;
import com.callarel.myplayer.player.model.MediaModel;
import app.player.controller.PlayerController;
import app.player.core.media.event.MediaChangedEvent;
import app.player.core.media.event.PlaybackProgressEvent;
import app.player.core.media.event.PlaybackStateChanged;
import app.player.core.media.event.PlaylistChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;

import com.media.app.R;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MusicPlayerFullScreenActivity extends BaseMusicActivity implements View.OnClickListener {
  public RelativeLayout container;
  public ImageView closeButton, nextButton, previousButton, playButton, shuffleButton, repeatButton;
  public FrameLayout videoContainer;
  public ProgressBar progressBar;
  public TextView titleView, subtitleView, timeStartView, timeEndView;
  public SeekBar durationSeekBar;
  public RelativeLayout visualLayout;
  /**
   * True while the user drags the seek bar thumb; onPlayerDurationChanged skips updates then, so
   * incoming positions do not pull the thumb away from the finger.
   */
  public boolean isTracking = false;
  public TangramHost presenter;

  /**
   * Replaces whatever the video container holds with a new center-cropped ImageView that fills it,
   * then asks Picasso for the current media's artwork; with no current media the view stays empty.
   * It is rebuilt on creation and on each media change in audio mode, so old artwork does not
   * linger.
   */
  public void loadArtwork() {
    try {
      videoContainer.removeAllViews();
      final ImageView artworkView = new ImageView(this);
      artworkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      artworkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      videoContainer.addView(artworkView);
      final MediaModel currentMedia = PlayerController.InstanceHolder.instance.getCurrentMedia();
      if (currentMedia != null) {
        Picasso.get().load(currentMedia.artworkUrl).into(artworkView, null);
      }
    } catch (Exception e) {
    }
  }

  @SuppressLint("ClickableViewAccessibility") @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_music_full_player);

    visualLayout = (RelativeLayout) findViewById(R.id.visualView);
    // Sticky immersive flags hide the navigation and status bars and keep the layout stable, so
    // bars shown by a swipe hide again on their own.
    visualLayout.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    container = (RelativeLayout) findViewById(R.id.container);
    videoContainer = (FrameLayout) findViewById(R.id.videoView);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    titleView = (TextView) findViewById(R.id.tvTitle);
    subtitleView = (TextView) findViewById(R.id.tvSubtitle);
    timeStartView = (TextView) findViewById(R.id.tvTimeStart);
    timeEndView = (TextView) findViewById(R.id.tvTimeEnd);
    durationSeekBar = (SeekBar) findViewById(R.id.sbDuration);
    playButton = (ImageView) findViewById(R.id.btPlay);
    nextButton = (ImageView) findViewById(R.id.btNext);
    previousButton = (ImageView) findViewById(R.id.btPrevious);
    shuffleButton = (ImageView) findViewById(R.id.btShuffle);
    repeatButton = (ImageView) findViewById(R.id.btRepeat);
    closeButton = (ImageView) findViewById(R.id.btClose);
    // Reads youtubeLink from the current media's json field, which is cast to JSONObject, and
    // hands it to the presenter; does nothing when there is no current media.
    findViewById(R.id.btYb).setOnClickListener(view -> {
      final MediaModel currentMedia = PlayerController.InstanceHolder.instance.getCurrentMedia();
      if (currentMedia == null) return;
      String url = ((JSONObject) currentMedia.json).optString("youtubeLink");
      presenter.loadScreen(url);
    });

    // AUDIO equal to 1 shows artwork instead of attaching the controller's video output; any other
    // value, including a missing key that defaults to 0, attaches the video container.
    final SharedPreferences preferences = getSharedPreferences("CCCONFIG", Activity.MODE_PRIVATE);
    final int audioMode = preferences.getInt("AUDIO", 0);
    if (audioMode == 1) {
      loadArtwork();
    } else {
      PlayerController.InstanceHolder.instance.attachVideoView(videoContainer);
    }

    // Controls start fading out as the screen opens; a single tap brings them back.
    container.animate().alpha(0).setDuration(350);
    durationSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
    durationSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // Progress is in milliseconds and formatElapsedTime takes seconds, so dragging to 125000
          // shows 02:05. Only user drags update the labels here; playback updates go through
          // onPlayerDurationChanged.
          timeStartView.setText(DateUtils.formatElapsedTime(progress / 1000));
          timeEndView.setText(DateUtils.formatElapsedTime(seekBar.getMax() / 1000));
        }
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
        isTracking = true;
      }

      // The seek is sent once, on release, with the final thumb position, rather than on every
      // progress change.
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        isTracking = false;
        PlayerController.InstanceHolder.instance.seekTo(seekBar.getProgress());
      }
    });
    closeButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    previousButton.setOnClickListener(this);
    playButton.setOnClickListener(this);
    shuffleButton.setOnClickListener(this);
    repeatButton.setOnClickListener(this);

    // Feeding the controller's current state through the event handlers draws the play state,
    // title and progress before any bus event arrives.
    onPlayerStateEvent(new PlaybackStateChanged(PlayerController.InstanceHolder.instance.getPlayState(),
        PlayerController.InstanceHolder.instance.getRepeatMode(),
        PlayerController.InstanceHolder.instance.getShuffleMode()));
    onPlayerMetadataChangedEvent(new MediaChangedEvent(PlayerController.InstanceHolder.instance.getCurrentMedia()));
    onPlayerDurationChanged(new PlaybackProgressEvent(PlayerController.InstanceHolder.instance.getPosition(),
        PlayerController.InstanceHolder.instance.getDuration()));
    final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDoubleTap(MotionEvent e) {
        // A double tap on the left half of the container seeks back 5000 ms, on the right half
        // forward: with a width of 1080, a tap at x 300 seeks back.
        if (e.getX() < container.getWidth() / 2.0F) {
          PlayerController.InstanceHolder.instance.seekTo(PlayerController.InstanceHolder.instance.getPosition() - 5000);
        } else {
          PlayerController.InstanceHolder.instance.seekTo(PlayerController.InstanceHolder.instance.getPosition() + 5000);
        }
        return true;
      }

      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        // Toggles the controls: fully opaque fades to 0, and anything else, hidden or mid-fade,
        // fades to 1 over 350 ms.
        if (container.getAlpha() == 1) {
          container.animate().alpha(0).setDuration(350);
        } else {
          container.animate().alpha(1).setDuration(350);
        }
        return true;
      }

      @Override public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
      }

      // Returning true on down makes the touch listener claim the gesture, so later events reach
      // the detector and taps and double taps can be recognised.
      @Override public boolean onDown(MotionEvent e) {
        return true;
      }
    });
    container.setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event));
    // Registered only after the views are found, because every subscriber method writes to them.
    EventBus.getDefault().register(this);
    presenter = new TangramHost(this, null, null);
    final ApiCommand<DemoApi.DemoResponse> screenEngine = presenter.getScreenEngine();
    final HashMap<String, String> params = new HashMap<>();
    params.put("screenId", "SCREEN.FULLMUSICPLAYER.REQUEST");
    // The result is posted to a Handler on the main looper, so PlaybackStartRunnable runs on the
    // UI thread whatever thread delivers the response.
    screenEngine.request(params, result -> {
      Handler handler = new Handler(getApplicationContext().getMainLooper());
      // With a new Handler object that is linked
      // to the main Looper having a Runnable that
      // executes the UI changing functionality
      handler.post(new PlaybackStartRunnable(this, result));
    });
  }

  /**
   * Detaches the video container from its parent and hands the controller null; failures during
   * the detach are ignored, so the presenter release and the bus unregister still run.
   */
  @Override public void onDestroy() {
    videoContainer.setKeepScreenOn(false);
    try {
      ((ViewGroup) videoContainer.getParent()).removeView(videoContainer);
      videoContainer.removeAllViewsInLayout();
      videoContainer = null;
      PlayerController.InstanceHolder.instance.attachVideoView(null);
    } catch (Exception e) {
    }
    presenter.release();
    presenter = null;
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onJSMessageEvent(PageInfo msg) {
    // Forwards the label of each PageInfo posted on the bus to the presenter as a screen key.
    presenter.loadScreenByKey(msg.label);
  }

  @Override public void onPause() {
    super.onPause();
    // Guarded because presenter is only assigned near the end of onCreate and is cleared in
    // onDestroy.
    if (presenter != null) {
      presenter.loadScreenByKey("onPause");
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (presenter != null) {
      presenter.loadScreenByKey("onResume");
    }
  }

  @Override public void onBackPressed() {
    if (presenter != null) {
      presenter.loadScreenByKey("onBackPressed");
    }
    super.onBackPressed();
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btPlay:
        if (PlayerController.InstanceHolder.instance.isPlaying()) {
          PlayerController.InstanceHolder.instance.pause();
        } else {
          PlayerController.InstanceHolder.instance.play();
        }
        break;
      case R.id.btNext:
        PlayerController.InstanceHolder.instance.playNext();
        break;
      case R.id.btPrevious:
        PlayerController.InstanceHolder.instance.playPrevious();
        break;
      case R.id.btShuffle:
        // Shuffle toggles: 1 becomes 0, and any other value becomes 1.
        if (PlayerController.InstanceHolder.instance.getShuffleMode() == 1) {
          PlayerController.InstanceHolder.instance.setShuffleMode(0);
        } else {
          PlayerController.InstanceHolder.instance.setShuffleMode(1);
        }
        break;
      case R.id.btRepeat:
        // Cycles repeat mode 0, 1, 2, then back to 0: from 2, (2 + 1) % 3 gives 0.
        PlayerController.InstanceHolder.instance.setRepeatMode((PlayerController.InstanceHolder.instance.getRepeatMode() + 1) % 3);
        break;
      case R.id.btClose:
        // Close goes through onBackPressed so the presenter also receives the onBackPressed key
        // before the activity finishes.
        onBackPressed();
        break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onPlayerQueueChangedEvent(PlaylistChangedEvent event) {

  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onPlayerDurationChanged(PlaybackProgressEvent state) {
    // Skips updates while the user drags or while the duration is not yet positive. For position
    // 65000 and duration 200000, the labels read 01:05 and 03:20 and the thumb sits at about a
    // third.
    if (!isTracking && state.duration > 0) {
      durationSeekBar.setMax((int) state.duration);
      durationSeekBar.setProgress((int) state.position);
      timeStartView.setText(DateUtils.formatElapsedTime(state.position / 1000));
      timeEndView.setText(DateUtils.formatElapsedTime(state.duration / 1000));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onPlayerMetadataChangedEvent(MediaChangedEvent state) {
    if (state != null && state.media != null) {
      titleView.setText(state.media.title);
      subtitleView.setText(state.media.subtitle);
    }
    // In audio mode each media change rebuilds the artwork view; this also runs when the event
    // carries no media, and the view is then left empty.
    final SharedPreferences preferences = getSharedPreferences("CCCONFIG", Activity.MODE_PRIVATE);
    final int audioMode = preferences.getInt("AUDIO", 0);
    if (audioMode == 1) {
      loadArtwork();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onPlayerStateEvent(PlaybackStateChanged state) {
    // Keeps the screen on while this activity shows playback; onDestroy turns it off again.
    videoContainer.setKeepScreenOn(true);
    // Only playState 2 shows the progress spinner; 0, 1, 3 and 4 hide it, and other values leave
    // it as it was.
    switch (state.playState) {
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
    // States 0 and 2 show the pause icon, and every other state shows the play icon.
    if (state.playState == 0 || state.playState == 2) {
      playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_pause));
    } else {
      playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_player_play));
    }
    // Repeat 0 is a gray repeat icon, 1 an accent repeat icon and 2 an accent repeat-one icon;
    // other values leave the button unchanged.
    switch (state.repeatMode) {
      case 0:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(Color.GRAY);
        break;
      case 2:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(getResources().getColor(R.color.colorAccent));
        break;
      case 1:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(getResources().getColor(R.color.colorAccent));
        break;
    }
    // Shuffle 1 tints the button in the accent color and 0 tints it gray; the icon itself never
    // changes.
    switch (state.shuffleMode) {
      case 0:
        shuffleButton.setColorFilter(Color.GRAY);
        break;
      case 1:
        shuffleButton.setColorFilter(getResources().getColor(R.color.colorAccent));
        break;
    }
  }
}

/*
 * Shows the current track in a draggable floating mini-player window registered in PlayerCache
 * under the view's tag. showWindow creates and registers the window entry, shows it, fades the
 * view in and pushes the current play state and media into the view. After that, EventBus events
 * keep the view updated while it is attached. Moving the window records its size in width and
 * height, which the next createWindow passes on. Clicks become actions for the FloatEventListener,
 * and dismiss fades out before the base class removes the entry.
 */
package app.floatwindow;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.player.cache.AnimationState;
import core.music.app.player.cache.PlayerCache;
import app.player.cache.PlayerMarker;
import core.music.app.player.cache.PlayerWindow;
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

public class FloatPlayerView extends FloatWindowBase {

    /**
     * Last known window size, starting at 100 each. onMoved refreshes it and
     * getViewWidth/getViewHeight feed it into the next createWindow.
     */
    public int width = 100, height = 100;

    public TextView titleView;
    public FrameLayout videoContainer;
    public ProgressBar progressBar;
    public ImageView closeButton;
    public FloatPlayerView(@NonNull Context context, String tag) {
        super(context, tag);
    }

    public int getLargeSize() {
        // Converts 125 dp to pixels: density is densityDpi/160, so at 480 dpi the scale is 3.0 and
        // the result is 375 px.
        float density = getContext().getResources().getDisplayMetrics().densityDpi;
        float scale = density / 160f;
        return (int) (scale * 125);
    }

    public int getViewWidth() {
        return width;
    }

    public int getViewHeight() {
        return height;
    }

    public int getSmallSize() {
        // Same conversion for 88 dp: at 480 dpi it gives 264 px; the cast truncates any fraction.
        float density = getContext().getResources().getDisplayMetrics().densityDpi;
        float scale = density / 160f;
        return (int) (scale * 88);
    }

    public void createWindow() {
        Context context = getContext().getApplicationContext();
        PlayerCache.Builder builder = new PlayerCache.Builder(context);
        builder.view = this;
        // The builder's width and height come from the large and small sizes, while
        // viewWidth/viewHeight carry the size remembered from the last move.
        builder.width = getLargeSize();
        builder.height = getSmallSize();
        builder.viewWidth = getViewWidth();
        builder.viewHeight = getViewHeight();
        builder.tag = tag;
        builder.gravity = 2;
        builder.xOffset = 0;
        builder.yOffset = 0;
        builder.draggable = true;
        builder.listener = new FloatWindow.Listener() {
                    @Override
                    public void onShown() {
                    }

                    @Override
                    public void onMoved(int x, int y) {
                        // Remember the current window size for the next time it is created.
                        if (PlayerCache.get(tag) != null) {
                            // Reads the size back from the registered AnimationState's window, so
                            // the next createWindow can reuse it.
                            width = ((AnimationState) PlayerCache.get(tag)).window.getWidth();
                            height = ((AnimationState) PlayerCache.get(tag)).window.getHeight();
                        }
                        if (eventListener != null) {
                            eventListener.onMoved(FloatPlayerView.this, x, y);
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }

                    @Override
                    public void onMoveStart() {
                    }

                    @Override
                    public void onMoveEnd() {
                    }

                    @Override
                    public void onTouchDown() {

                    }

                    @Override
                    public void onTouchUp() {

                    }
                };
        builder.callback = null;
        // The shared registry is created on first use, because it may still be null when the first
        // window is made.
        if (PlayerCache.entries == null) {
            PlayerCache.entries = new HashMap<String, PlayerWindow>();
        }
        // Each tag may hold only one window, so calling createWindow twice for the same tag
        // throws; showWindow avoids this by checking for an existing entry first.
        if (PlayerCache.entries.containsKey(builder.tag)) {
            throw new IllegalArgumentException("FloatWindow of this tag has been added, Please set a new tag for the new FloatWindow");
        }
        if (builder.view == null && builder.layoutRes == 0) {
            throw new IllegalArgumentException("View has not been set!");
        }
        // Inflation from layoutRes only applies when no view was set; here builder.view is always
        // this view.
        if (builder.view == null) {
            LayoutInflater inflater = (LayoutInflater) builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            builder.view = inflater.inflate(builder.layoutRes, null);
        }
        AnimationState manager = new AnimationState(builder);
        // Registering the entry is what makes PlayerCache.get(tag) non-null, which showWindow and
        // dismiss rely on.
        PlayerCache.entries.put(builder.tag, manager);



    }

    // Only acts when no window is registered yet for this tag.
    public void showWindow() {
        if (null == PlayerCache.get(tag)) {
            createWindow();
            // The window is shown only when the new entry is not already marked started; dismiss
            // resets that flag.
            if (!((AnimationState) PlayerCache.get(tag)).started) {
                PlayerWindow floatingView = PlayerCache.get(tag);
                floatingView.show();
                if (null != eventListener) {
                    eventListener.onShown(this);
                }
                // Cancels any running fade before starting a 150 ms fade to full opacity. The
                // listener is cleared so this fade does not run dismiss code.
                this.animate().cancel();
                this.animate().setDuration(150).alpha(1f).setListener(null);
                // Feeds the controller's current state and media straight into the event handlers,
                // so the view is correct at once instead of waiting for the next event.
                onPlayerStateEvent(new PlaybackStateChanged(PlayerController.InstanceHolder.instance.getPlayState(), PlayerController.InstanceHolder.instance.getRepeatMode(), PlayerController.InstanceHolder.instance.getShuffleMode()));
                onPlayerMetadataChangedEvent(new MediaChangedEvent(PlayerController.InstanceHolder.instance.getCurrentMedia()));
            }
        }
    }

    @Override
    public ViewGroup getDisplayView() {
        return videoContainer;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Event subscription follows attachment: registered here and unregistered on detach, so no
        // events reach a detached view.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerStateEvent(PlaybackStateChanged event) {
        setKeepScreenOn(true);
        // Only playState 2 shows the progress bar; 0, 1, 3 and 4 hide it, and any other value
        // leaves it as it was.
        switch (event.playState) {
            case 0:
                progressBar.setVisibility(GONE);
                break;
            case 1:
                progressBar.setVisibility(GONE);
                break;
            case 2:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 3:
            case 4:
                progressBar.setVisibility(GONE);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerMetadataChangedEvent(MediaChangedEvent event) {
        // titleView is set in initLayout; this guard skips the update if it is absent.
        if (titleView == null) return;
        titleView.setText(event.media.title);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerDurationChanged(PlaybackProgressEvent progressEvent) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerQueueChangedEvent(PlaylistChangedEvent event) {

    }


    @Override
    public void initLayout() {
        // The base call must come first because it sets layoutInflater, which is used on the next
        // lines. initLayout runs from the base constructor, before this class's field
        // initializers, so the view fields assigned here must keep having no initializers.
        super.initLayout();
        setKeepScreenOn(true);
        layoutInflater.inflate(R.layout.layout_float_mini_player, this);
        videoContainer = (FrameLayout) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        titleView = (TextView) findViewById(R.id.title);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(v ->
        {
            // The close button reports actionClose (0), and a click anywhere else on the view
            // reports action 1.
            if (null != eventListener) eventListener.onAction(this, actionClose);
        });
        this.setOnClickListener(v -> {
            if (null != eventListener) eventListener.onAction(this, 1);
        });
    }

    @Override
    public void dismiss() {
        this.animate().cancel();
        // Fades out over 150 ms. Both end and cancel run the base dismissal, so the entry is
        // removed whether the fade finishes or is cut short by another animate().cancel().
        this.animate().setDuration(150).alpha(0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FloatPlayerView.super.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                FloatPlayerView.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}

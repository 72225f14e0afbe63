/*
 * Builds a FloatWindow from the Builder's context, size, gravity, view and permission callback,
 * and ties started to showing it. When draggable, a touch listener leaves short touches to the
 * view but turns any movement beyond the touch slop into window moves. On release it slides the
 * window to the nearer horizontal edge. Every stage is reported to builder.listener when one is
 * set.
 */
package app.player.cache;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import app.floatwindow.FloatWindow;
import core.music.app.player.cache.PlayerCache;
import core.music.app.player.cache.PlayerWindow;

/**
 * The floating window made from a PlayerCache.Builder: its WindowManager window, whether it is
 * started (on screen), and the slide to the nearer screen edge that follows a drag (animator).
 */
public class AnimationState extends PlayerWindow {
    public final PlayerCache.Builder builder;
    public final FloatWindow window;
    public boolean started;
    public ValueAnimator animator;

    /**
     * Raw screen coordinates and the window position at ACTION_DOWN; each move is computed from
     * these as a total offset, so rounding does not build up.
     */
    public float downX, downY;
    public int downWindowX, downWindowY;
    public boolean moving;
    /**
     * The distance in pixels a finger must travel before a touch counts as a drag.
     */
    public final int touchSlop;

    public AnimationState(PlayerCache.Builder builder) {
        this.builder = builder;
        this.window = new FloatWindow(builder.context, builder.callback);
        window.setSize(builder.width, builder.height);
        window.setGravity(builder.gravity, builder.xOffset, builder.yOffset);
        window.setView(builder.view);
        touchSlop = ViewConfiguration.get(builder.context).getScaledTouchSlop();
        if (builder.draggable) {
            initTouch();
        }
    }

    @Override
    public void show() {
        // started is set even while the permission is still pending, so a second show neither asks
        // again nor repeats onShown.
        if (started) return;
        window.show();
        started = true;
        if (builder.listener != null) builder.listener.onShown();
    }

    @Override
    public void hide() {
        // A running slide is stopped first, so it does not keep changing the window's position
        // after hide.
        if (animator != null) animator.cancel();
        window.hide();
        started = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initTouch() {
        builder.view.setOnTouchListener((View v, MotionEvent event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any slide, so the drag starts from where the window is
                    // now.
                    if (animator != null) animator.cancel();
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downWindowX = window.getX();
                    downWindowY = window.getY();
                    moving = false;
                    if (builder.listener != null) builder.listener.onTouchDown();
                    // Returning false lets the view receive the down as well, keeping its press
                    // and click working for plain taps.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // For example, with a slop of 24, dx 20 and dy 20 give a distance of about
                    // 28.3, so the touch becomes a drag.
                    if (!moving && Math.hypot(dx, dy) > touchSlop) {
                        moving = true;
                        // The view's own press (and so its click) is called off: this is a drag.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        cancel.recycle();
                        if (builder.listener != null) builder.listener.onMoveStart();
                    }
                    if (moving) {
                        window.updateXY(downWindowX + (int) dx, downWindowY + (int) dy);
                        if (builder.listener != null) builder.listener.onMoved(window.getX(), window.getY());
                    }
                    // The move is consumed only once it is a drag; until then the view keeps
                    // handling it.
                    return moving;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture ends like a release, so a drag cut short still slides to an
                // edge.
                case MotionEvent.ACTION_CANCEL:
                    if (builder.listener != null) builder.listener.onTouchUp();
                    if (moving) {
                        moving = false;
                        if (builder.listener != null) builder.listener.onMoveEnd();
                        slideToEdge();
                        return true;
                    }
                    return false;
            }
            return false;
        });
    }

    /** Slides the window to the left or right screen edge, whichever is nearer. */
    public void slideToEdge() {
        int screenWidth = builder.context.getResources().getDisplayMetrics().widthPixels;
        int startX = window.getX();
        // The window's centre decides the edge. On a screen 1080 wide with a 200-wide window, x
        // 500 gives a centre of 600, not below 540, so endX is 880; x 300 gives 400, so endX is 0.
        int endX = startX + window.getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - window.getWidth();
        animator = ValueAnimator.ofInt(startX, endX);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            window.updateXY((int) animation.getAnimatedValue(), window.getY());
            if (builder.listener != null) builder.listener.onMoved(window.getX(), window.getY());
        });
        // AnimatorEndListener reports the slide's end.
        animator.addListener(new AnimatorEndListener(this));
        animator.start();
    }
}

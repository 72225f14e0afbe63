package app.player.cache;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.floatwindow.FloatWindow;

public class AnimatorEndListener extends AnimatorListenerAdapter {
    public final AnimationState owner;

    public AnimatorEndListener(AnimationState animationState) {
        this.owner = animationState;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        // The animator's listeners are removed and its reference cleared before the host is
        // notified. The host's listener must also implement FloatWindow.Listener, or the cast
        // throws.
        this.owner.animator.removeAllUpdateListeners();
        this.owner.animator.removeAllListeners();
        AnimationState animationState = this.owner;
        animationState.animator = null;
        PlayerMarker playerMarker = animationState.builder.listener;
        if (playerMarker != null) {
            ((FloatWindow.Listener) playerMarker).onAnimationFinished();
        }
    }
}

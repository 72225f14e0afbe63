/*
 * Base floating view that holds the window tag, the inflater and the event listener. It removes
 * its PlayerCache entry when dismissed. Subclasses extend initLayout, which runs from the
 * constructor, and override getDisplayView.
 */
package app.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.player.cache.AnimationState;
import core.music.app.player.cache.PlayerCache;
import app.player.cache.PlayerMarker;
import core.music.app.player.cache.PlayerWindow;

import java.util.Map;

public class FloatWindowBase extends FrameLayout {

    public String tag;
    public LayoutInflater layoutInflater;
    public FloatEventListener eventListener;
    public static int actionClose = 0;

    public FloatWindowBase(@NonNull Context context, String tag) {
        super(context);
        this.tag = tag;
        // Runs while the subclass is still being constructed, so overrides see none of the
        // subclass's field initializers yet.
        initLayout();
    }

    public void initLayout() {
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setEventListener(FloatEventListener floatEventListener) {
        this.eventListener = floatEventListener;
    }

    // Removes the window registered under this tag and notifies the listener.
    public void dismiss() {
        try {
            // With no registered window, it returns before notifying eventListener.
            if (PlayerCache.get(tag) == null) return;
            Map<String, PlayerWindow> mInternal = PlayerCache.entries;
            if (mInternal != null && mInternal.containsKey(tag)) {
                AnimationState animationState = (AnimationState) PlayerCache.entries.get(tag);
                // Hides the window, clears started so a later show can start it again, calls the
                // builder listener's onDismissed and then removes the entry. eventListener hears
                // about it last. Exceptions along the way are printed and swallowed.
                animationState.window.hide();
                animationState.started = false;
                PlayerMarker listener = animationState.builder.listener;
                if (listener != null) {
                    listener.onDismissed();
                }
                PlayerCache.entries.remove(tag);
            }
            if (eventListener == null) return;
            eventListener.onDismissed(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ViewGroup getDisplayView(){
        // Returns null by default; FloatPlayerView returns its video container.
        return null;
    }
}

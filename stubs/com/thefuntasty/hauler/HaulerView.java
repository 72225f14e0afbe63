// Replacement for Hauler: not the original library. A FrameLayout whose content can be dragged
// vertically; let go beyond dragDismissDistance (100 dp) it calls the listener with the direction,
// otherwise the content slides back. A drag is only taken over when the touched child cannot itself
// scroll that way, so a list inside scrolls first. The listener is a Kotlin (DragDirection) -> Unit;
// Java callers return null.
package com.thefuntasty.hauler;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class HaulerView extends FrameLayout {
    private final int touchSlop;
    private final float dragDismissDistance;
    private Function1<? super DragDirection, Unit> onDragDismissedListener;
    private float downX;
    private float downY;
    private boolean dragging;

    public HaulerView(Context context) {
        this(context, null);
    }

    public HaulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HaulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Fixed at 100 dp with no XML attributes read, unlike Hauler, which takes its drag
        // settings from layout attributes.
        dragDismissDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                context.getResources().getDisplayMetrics());
    }

    public void setOnDragDismissedListener(Function1<? super DragDirection, Unit> listener) {
        this.onDragDismissedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // Dragging down means the content would scroll up (-1), and the other way round.
                    int direction = dy > 0 ? -1 : 1;
                    if (!canChildScroll(this, downX, downY, direction)) {
                        dragging = true;
                        downY = ev.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) setContentOffset(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) release(ev.getY() - downY);
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) release(0);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void release(float offset) {
        if (Math.abs(offset) >= dragDismissDistance) {
            Function1<? super DragDirection, Unit> listener = onDragDismissedListener;
            if (listener != null) listener.invoke(offset > 0 ? DragDirection.DOWN : DragDirection.UP);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).animate().translationY(0).setDuration(150).start();
            }
        }
    }

    private void setContentOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    /** Whether a visible view under (x, y), given in parent's coordinates, can scroll that way. */
    private static boolean canChildScroll(ViewGroup parent, float x, float y, int direction) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            float localX = x + parent.getScrollX() - child.getLeft() - child.getTranslationX();
            float localY = y + parent.getScrollY() - child.getTop() - child.getTranslationY();
            if (localX < 0 || localY < 0 || localX >= child.getWidth() || localY >= child.getHeight()) {
                continue;
            }
            if (child.canScrollVertically(direction)) return true;
            if (child instanceof ViewGroup && canChildScroll((ViewGroup) child, localX, localY, direction)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Working replacement for the card stack library (not served by any registry here). A RecyclerView
 * that shows its adapter as a stack of cards through a CardStackLayoutManager: the top card can be
 * dragged with a finger, and swipe() and rewind() move it from code.
 */
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CardStackView extends RecyclerView {
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public CardStackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The stack sets each card's scale and translation itself; item animations would fight it.
        setItemAnimator(null);
    }

    /**
     * Swipes the top card as the layout manager's SwipeAnimationSetting says.
     */
    public void swipe() {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager != null) {
            manager.swipe();
        }
    }

    /**
     * Brings back the card swiped last.
     */
    public void rewind() {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager != null) {
            manager.rewind();
        }
    }

    /**
     * A touch on a card still reaches the card (for clicks); it is taken over only once it moves
     * further than the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && manager.canDrag() && pastSlop(e)) {
                    startDragging();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                dragging = false;
                return manager.canDrag();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && manager.canDrag() && pastSlop(e)) {
                    startDragging();
                }
                if (dragging) {
                    manager.drag(e.getX() - downX, e.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    manager.release(e.getX() - downX, e.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    manager.release(0, 0);
                }
                return true;
        }
        return true;
    }

    private void startDragging() {
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private boolean pastSlop(MotionEvent e) {
        return Math.abs(e.getX() - downX) > touchSlop || Math.abs(e.getY() - downY) > touchSlop;
    }

    private CardStackLayoutManager cardStackLayoutManager() {
        LayoutManager manager = getLayoutManager();
        return manager instanceof CardStackLayoutManager ? (CardStackLayoutManager) manager : null;
    }
}

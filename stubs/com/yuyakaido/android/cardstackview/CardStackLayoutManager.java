/*
 * Working replacement for the card stack library (not served by any registry here). Lays out the
 * adapter's cards from getTopPosition() on as a stack: the top card in front, up to visibleCount
 * cards behind it, each one scaled by scaleInterval and moved up by translationInterval dp
 * relative to the card in front. A swipe moves the top card off screen and advances the top
 * position; a rewind steps the top position back and brings that card in again.
 */
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    /**
     * A drag counts as a swipe once it has moved this share of the view's width (or height).
     */
    private static final float SWIPE_THRESHOLD = 0.3f;
    /**
     * Tilt of a card dragged the full width of the view, in degrees.
     */
    private static final float MAX_ROTATION = 20f;

    private final CardStackListener listener;
    private final float density;

    private float scaleInterval = 0.95f;
    private float translationInterval = 8f;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private List<Direction> directions = Direction.FREEDOM;
    private Interpolator overlayInterpolator = new LinearInterpolator();
    private int visibleCount = 3;
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();

    private int topPosition = 0;
    /**
     * The position last reported to onCardAppeared, so each card is reported once per arrival.
     */
    private int appearedPosition = -1;
    /**
     * True while a card is animated out or back; the layout then leaves the top card alone.
     */
    private boolean busy = false;
    private boolean rewinding = false;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
    }

    public void setStackFrom(StackFrom stackFrom) {
        // Accepted; StackFrom has only Top, which the layout always does.
    }

    public void setTranslationInterval(float translationInterval) {
        this.translationInterval = translationInterval;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        // Accepted; SwipeableMethod has only AutomaticAndManual, which swipe() and drags always allow.
    }

    public void setOverlayInterpolator(Interpolator overlayInterpolator) {
        this.overlayInterpolator = overlayInterpolator;
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        this.swipeAnimationSetting = swipeAnimationSetting;
    }

    /**
     * The adapter position of the card on top; after n swipes (and no rewinds) it is n.
     */
    public int getTopPosition() {
        return topPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (topPosition > count) {
            topPosition = count;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int last = Math.min(topPosition + visibleCount, count) - 1;
        // The back card is added first, so the top card is drawn last, in front.
        for (int position = last; position >= topPosition; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            layoutDecoratedWithMargins(view, left, top, right, bottom);
            int depth = position - topPosition;
            if (depth == 0 && busy) {
                continue;
            }
            float scale = (float) Math.pow(scaleInterval, depth);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotation(0);
            view.setTranslationX(0);
            view.setTranslationY(-depth * translationInterval * density);
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        View top = getTopView();
        if (rewinding) {
            rewinding = false;
            if (top == null) {
                busy = false;
            } else {
                Direction from = swipeAnimationSetting.direction;
                top.setTranslationX(from == Direction.Left ? -getWidth() : from == Direction.Right ? getWidth() : 0);
                top.setTranslationY(from == Direction.Top ? -getHeight() : from == Direction.Bottom ? getHeight() : 0);
                top.setRotation(0);
                top.setScaleX(1f);
                top.setScaleY(1f);
                top.animate().translationX(0).translationY(0)
                        .setDuration(swipeAnimationSetting.duration)
                        .setInterpolator(swipeAnimationSetting.interpolator)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                listener.onCardRewound();
                            }
                        }).start();
            }
        }
        if (top != null && topPosition != appearedPosition) {
            appearedPosition = topPosition;
            listener.onCardAppeared(top, topPosition);
        }
    }

    /**
     * Cards added or removed in front of the top card move the top position with them, so the
     * same card stays on top.
     */
    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        if (positionStart < topPosition) {
            topPosition += itemCount;
            appearedPosition = topPosition;
        }
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        if (positionStart < topPosition) {
            topPosition -= Math.min(itemCount, topPosition - positionStart);
            appearedPosition = topPosition;
        }
    }

    View getTopView() {
        return findViewByPosition(topPosition);
    }

    boolean canDrag() {
        return !busy && getTopView() != null && (canScrollHorizontal || canScrollVertical);
    }

    /**
     * Swipes the top card the way the current SwipeAnimationSetting says.
     */
    void swipe() {
        View top = getTopView();
        if (busy || top == null) {
            return;
        }
        swipeOut(top, swipeAnimationSetting.direction);
    }

    /**
     * Brings back the card swiped last, from the current SwipeAnimationSetting's direction.
     */
    void rewind() {
        if (busy || topPosition == 0) {
            return;
        }
        busy = true;
        rewinding = true;
        topPosition--;
        requestLayout();
    }

    /**
     * Follows a touch drag of the top card by (dx, dy) pixels.
     */
    void drag(float dx, float dy) {
        View top = getTopView();
        if (busy || top == null) {
            return;
        }
        if (!canScrollHorizontal) {
            dx = 0;
        }
        if (!canScrollVertical) {
            dy = 0;
        }
        top.setTranslationX(dx);
        top.setTranslationY(dy);
        top.setRotation(getWidth() == 0 ? 0 : MAX_ROTATION * dx / getWidth());
        listener.onCardDragging(directionOf(dx, dy), overlayInterpolator.getInterpolation(ratioOf(dx, dy)));
    }

    /**
     * Ends a touch drag: past the threshold in an allowed direction the card is swiped, otherwise
     * it goes back.
     */
    void release(float dx, float dy) {
        final View top = getTopView();
        if (busy || top == null) {
            return;
        }
        if (!canScrollHorizontal) {
            dx = 0;
        }
        if (!canScrollVertical) {
            dy = 0;
        }
        Direction direction = directionOf(dx, dy);
        if (ratioOf(dx, dy) >= 1f && directions.contains(direction)) {
            swipeOut(top, direction);
        } else {
            top.animate().translationX(0).translationY(0).rotation(0)
                    .setDuration(Duration.Normal.duration)
                    .setInterpolator(new LinearInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCardCanceled();
                        }
                    }).start();
        }
    }

    private void swipeOut(final View top, final Direction direction) {
        busy = true;
        float x = top.getTranslationX();
        float y = top.getTranslationY();
        float rotation = top.getRotation();
        switch (direction) {
            case Left:
                x = -getWidth() * 1.5f;
                rotation = -MAX_ROTATION;
                break;
            case Right:
                x = getWidth() * 1.5f;
                rotation = MAX_ROTATION;
                break;
            case Top:
                y = -getHeight() * 1.5f;
                break;
            case Bottom:
                y = getHeight() * 1.5f;
                break;
        }
        top.animate().translationX(x).translationY(y).rotation(rotation)
                .setDuration(swipeAnimationSetting.duration)
                .setInterpolator(swipeAnimationSetting.interpolator)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        int swiped = topPosition;
                        topPosition++;
                        requestLayout();
                        listener.onCardDisappeared(top, swiped);
                        listener.onCardSwiped(direction);
                    }
                }).start();
    }

    private Direction directionOf(float dx, float dy) {
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? Direction.Left : Direction.Right;
        }
        return dy < 0 ? Direction.Top : Direction.Bottom;
    }

    private float ratioOf(float dx, float dy) {
        float ratioX = getWidth() == 0 ? 0 : Math.abs(dx) / (getWidth() * SWIPE_THRESHOLD);
        float ratioY = getHeight() == 0 ? 0 : Math.abs(dy) / (getHeight() * SWIPE_THRESHOLD);
        return Math.min(1f, Math.max(ratioX, ratioY));
    }
}

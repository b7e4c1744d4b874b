/*
 * Working replacement for the card stack library (not served by any registry here): the events of
 * a CardStackLayoutManager, all reported on the main thread.
 */
package com.yuyakaido.android.cardstackview;

import android.view.View;

public interface CardStackListener {

    /**
     * The top card is being dragged; ratio runs from 0 to 1, where 1 is the swipe threshold.
     */
    void onCardDragging(Direction direction, float ratio);

    /**
     * The top card has left the stack; getTopPosition() already points at the next card.
     */
    void onCardSwiped(Direction direction);

    /**
     * The last swiped card is back on top.
     */
    void onCardRewound();

    /**
     * A drag ended short of the threshold and the card went back.
     */
    void onCardCanceled();

    void onCardAppeared(View view, int position);

    void onCardDisappeared(View view, int position);
}

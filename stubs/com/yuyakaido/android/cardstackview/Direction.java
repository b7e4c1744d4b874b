/*
 * Working replacement for the card stack library (not served by any registry here): the four ways
 * a card can leave the stack.
 */
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Direction {
    Left,
    Right,
    Top,
    Bottom;

    /**
     * Every direction; a manual drag may swipe a card any way.
     */
    public static final List<Direction> FREEDOM =
            Collections.unmodifiableList(Arrays.asList(Left, Right, Top, Bottom));
}

/*
 * Working replacement for the card stack library (not served by any registry here): how cards may
 * be swiped. AutomaticAndManual allows both swipe() and a touch drag.
 */
package com.yuyakaido.android.cardstackview;

public enum SwipeableMethod {
    AutomaticAndManual
}

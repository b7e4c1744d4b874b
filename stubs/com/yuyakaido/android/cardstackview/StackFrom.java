package com.yuyakaido.android.cardstackview;

/**
 * Working replacement for the card stack library (not served by any registry here): the edge at
 * which the cards behind the top one peek out.
 */
public enum StackFrom {
    Top
}

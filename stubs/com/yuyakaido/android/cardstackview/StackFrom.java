/*
 * Working replacement for the card stack library (not served by any registry here): the edge at
 * which the cards behind the top one peek out.
 */
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    Top
}

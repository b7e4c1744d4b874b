/*
 * Working replacement for the range bar library (not served by any registry here): what a RangeBar
 * reports about its two thumbs.
 */
package com.bikcrum.widget.interfaces;

import com.bikcrum.widget.RangeBar;

public interface OnRangeChangeListener {

    /**
     * A thumb moved; isFromUser is false when the change came from setProgressStart/End.
     */
    void onRangeChanged(RangeBar bar, int left, int right, boolean isFromUser);

    void onStartTrackingTouch(RangeBar bar, int left, int right);

    void onStopTrackingTouch(RangeBar bar, int left, int right);
}

/*
 * Working replacement for the record view library (not served by any registry here): what a
 * RecordView reports while its RecordButton is held. The caller does the recording itself.
 */
package com.devlomi.record_view;

public interface OnRecordListener {

    /**
     * The button was pressed: start recording.
     */
    void onStart();

    /**
     * The finger slid away to cancel, or the touch was taken away: drop the recording.
     */
    void onCancel();

    /**
     * The button was released after recordTime milliseconds (at least one second).
     */
    void onFinish(long recordTime);

    /**
     * The button was released within a second: too short to keep.
     */
    void onLessThanSecond();
}

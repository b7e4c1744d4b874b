/*
 * Working replacement for the record view library (not served by any registry here). The strip
 * shown while the RecordButton is held: the time recorded so far and a hint to slide left to
 * cancel. It is invisible while idle and visible while recording. It turns the button's touches
 * into OnRecordListener events; the listener records the sound itself.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class RecordView extends LinearLayout {
    /**
     * Sliding the finger this far left of where it went down cancels, in dp.
     */
    private static final int CANCEL_DISTANCE_DP = 100;

    private final TextView timeText;
    private final float density;
    private OnRecordListener onRecordListener;
    private long startTime;
    private boolean recording;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timeText.setText(String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60));
            postDelayed(this, 500);
        }
    };

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        timeText = new TextView(context);
        timeText.setText("0:00");
        addView(timeText);
        TextView hint = new TextView(context);
        hint.setText("< Slide to cancel");
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setVisibility(INVISIBLE);
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    void onPressed() {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        timeText.setText("0:00");
        setVisibility(VISIBLE);
        removeCallbacks(tick);
        post(tick);
        if (onRecordListener != null) {
            onRecordListener.onStart();
        }
    }

    /**
     * The finger moved dx pixels sideways from where it went down.
     */
    void onMoved(float dx) {
        if (recording && dx < -CANCEL_DISTANCE_DP * density) {
            onCancelled();
        }
    }

    void onReleased() {
        if (!recording) {
            return;
        }
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        stop();
        if (onRecordListener != null) {
            if (recordTime < 1000) {
                onRecordListener.onLessThanSecond();
            } else {
                onRecordListener.onFinish(recordTime);
            }
        }
    }

    void onCancelled() {
        if (!recording) {
            return;
        }
        stop();
        if (onRecordListener != null) {
            onRecordListener.onCancel();
        }
    }

    private void stop() {
        recording = false;
        removeCallbacks(tick);
        setVisibility(INVISIBLE);
    }
}

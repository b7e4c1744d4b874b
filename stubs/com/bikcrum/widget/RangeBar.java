/*
 * Working replacement for the range bar library (not served by any registry here). A horizontal
 * bar from 0 to max with two thumbs, start and end (start never passes end). The thumbs are dragged
 * with a finger or set from code, and every change is reported to the OnRangeChangeListener. In
 * XML the upper bound is set with the framework's android:max attribute (100 when absent).
 */
package com.bikcrum.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bikcrum.widget.interfaces.OnRangeChangeListener;

public class RangeBar extends View {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int max;
    private int progressStart;
    private int progressEnd;
    private OnRangeChangeListener onRangeChangeListener;
    /**
     * The thumb under the finger: 0 start, 1 end, -1 none.
     */
    private int trackedThumb = -1;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        max = Math.max(1, attrs.getAttributeIntValue(ANDROID_NAMESPACE, "max", 100));
        progressEnd = max;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        TypedValue accent = new TypedValue();
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        rangePaint.setColor(themed ? accent.data : 0xFFE91E63);
        rangePaint.setStrokeWidth(4 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.onRangeChangeListener = listener;
    }

    /**
     * Moves the start thumb, kept between 0 and the end thumb.
     */
    public void setProgressStart(int progressStart) {
        setRange(Math.max(0, Math.min(progressStart, progressEnd)), progressEnd, false);
    }

    /**
     * Moves the end thumb, kept between the start thumb and max.
     */
    public void setProgressEnd(int progressEnd) {
        setRange(progressStart, Math.max(progressStart, Math.min(progressEnd, max)), false);
    }

    private void setRange(int start, int end, boolean fromUser) {
        if (start == progressStart && end == progressEnd) {
            return;
        }
        progressStart = start;
        progressEnd = end;
        invalidate();
        if (onRangeChangeListener != null) {
            onRangeChangeListener.onRangeChanged(this, progressStart, progressEnd, fromUser);
        }
    }

    private float thumbRadius() {
        return 10 * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius() - trackLeft());
    }

    private float xOf(int progress) {
        return trackLeft() + trackWidth() * progress / max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(4 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackLeft(), y, trackLeft() + trackWidth(), y, trackPaint);
        float start = xOf(progressStart);
        float end = xOf(progressEnd);
        canvas.drawLine(start, y, end, y, rangePaint);
        canvas.drawCircle(start, y, thumbRadius(), rangePaint);
        canvas.drawCircle(end, y, thumbRadius(), rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        int progress = Math.round((x - trackLeft()) / trackWidth() * max);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toStart = Math.abs(x - xOf(progressStart));
                float toEnd = Math.abs(x - xOf(progressEnd));
                // Thumbs on one spot: the one on the side of the touch is taken.
                trackedThumb = toStart < toEnd || (toStart == toEnd && x < xOf(progressStart)) ? 0 : 1;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (onRangeChangeListener != null) {
                    onRangeChangeListener.onStartTrackingTouch(this, progressStart, progressEnd);
                }
                moveTracked(progress);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTracked(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (trackedThumb >= 0) {
                    trackedThumb = -1;
                    if (onRangeChangeListener != null) {
                        onRangeChangeListener.onStopTrackingTouch(this, progressStart, progressEnd);
                    }
                }
                return true;
        }
        return false;
    }

    private void moveTracked(int progress) {
        if (trackedThumb == 0) {
            setRange(Math.max(0, Math.min(progress, progressEnd)), progressEnd, true);
        } else if (trackedThumb == 1) {
            setRange(progressStart, Math.max(progressStart, Math.min(progress, max)), true);
        }
    }
}

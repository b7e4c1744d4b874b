/*
 * Working replacement for the record view library (not served by any registry here). The button
 * that is held down to record: pressing starts, releasing finishes, sliding left cancels. It hands
 * its touches to the RecordView set with setRecordView, which reports them.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RecordButton extends AppCompatImageView {
    private RecordView recordView;
    private float downX;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordView == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                recordView.onPressed();
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onMoved(event.getRawX() - downX);
                break;
            case MotionEvent.ACTION_UP:
                recordView.onReleased();
                break;
            case MotionEvent.ACTION_CANCEL:
                recordView.onCancelled();
                break;
        }
        return true;
    }
}

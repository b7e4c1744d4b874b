package com.lannozo.lovelock.customview.radiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of SubscriptionRadioButtons of which one is checked. A tapped button checks itself through
 * check().
 */
public class SubscriptionRadioGroup extends LinearLayout {

    private int checkedId = View.NO_ID;

    public SubscriptionRadioGroup(Context context) {
        super(context);
    }

    public SubscriptionRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks the child button with that id and unchecks the others.
     */
    public void check(int id) {
        checkedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SubscriptionRadioButton) {
                ((SubscriptionRadioButton) child).setChecked(child.getId() == id);
            }
        }
    }

    /**
     * Id of the checked button, or -1 (View.NO_ID) while none is checked.
     */
    public int getCheckedId() {
        return checkedId;
    }
}

package com.lannozo.lovelock.customview.radiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The delete-account choice: a RadioGroup of its RadioButtons, checking one unchecks the others.
 */
public class DeleteAccountRadioGroup extends RadioGroup {

    public DeleteAccountRadioGroup(Context context) {
        super(context);
    }

    public DeleteAccountRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Id of the checked RadioButton, or -1 (View.NO_ID) while none is checked.
     */
    public int getCheckedId() {
        return getCheckedRadioButtonId();
    }
}

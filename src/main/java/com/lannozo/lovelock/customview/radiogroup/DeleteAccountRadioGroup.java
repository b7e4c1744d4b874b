package com.lannozo.lovelock.customview.radiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio group whose RadioButtons may sit at any depth inside it (for example next to their
 * descriptions): checking one unchecks the others.
 */
public class DeleteAccountRadioGroup extends LinearLayout {

    private final List<RadioButton> radioButtons = new ArrayList<>();
    private int checkedId = View.NO_ID;

    public DeleteAccountRadioGroup(Context context) {
        super(context);
    }

    public DeleteAccountRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findRadioButtons(this);
    }

    private void findRadioButtons(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) child;
                radioButtons.add(radioButton);
                if (radioButton.isChecked()) {
                    onChecked(radioButton);
                }
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked) onChecked(button);
                    }
                });
            } else if (child instanceof ViewGroup) {
                findRadioButtons((ViewGroup) child);
            }
        }
    }

    private void onChecked(CompoundButton checkedButton) {
        checkedId = checkedButton.getId();
        for (RadioButton radioButton : radioButtons) {
            if (radioButton != checkedButton) {
                radioButton.setChecked(false);
            }
        }
    }

    /**
     * Id of the checked RadioButton, or -1 (View.NO_ID) while none is checked.
     */
    public int getCheckedId() {
        return checkedId;
    }
}

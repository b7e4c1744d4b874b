/*
 * Shows one selectable plan as a vertical, centred stack of three TextViews it builds itself,
 * sized 28, 14 and 16 sp. Checked state is a plain boolean, shown only through the background
 * colour: tinted when checked, transparent otherwise. A click asks a SubscriptionRadioGroup parent
 * to check this view's id, which also unchecks its sibling buttons. Without such a parent the view
 * just checks itself.
 */
package com.lannozo.lovelock.customview.radiogroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One plan of the purchase screen: the period (e.g. "12"), its unit (e.g. "months") and the price,
 * one above the other. It makes its own three texts, so its layout needs only this view. Tapping
 * it checks it in its SubscriptionRadioGroup; a checked plan has a tinted background.
 */
public class SubscriptionRadioButton extends LinearLayout implements Checkable {

    private static final int CHECKED_COLOR = Color.parseColor("#FFD6E0");

    private TextView tvPeriod, tvPeriodUnit, tvPrice;
    private boolean checked;

    public SubscriptionRadioButton(Context context) {
        super(context);
        init(context);
    }

    public SubscriptionRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this, so views made in code and from layout XML get the same three
     * children in the same order.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        tvPeriod = addText(context, 28, Typeface.BOLD);
        tvPeriodUnit = addText(context, 14, Typeface.NORMAL);
        tvPrice = addText(context, 16, Typeface.BOLD);
        // The starting state is set explicitly so the background is transparent before any click.
        setChecked(false);
    }

    private TextView addText(Context context, int sizeSp, int style) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTypeface(null, style);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    public void setSubscriptionPeriod(String period) {
        tvPeriod.setText(period);
    }

    public void setSubscriptionPeriodUnit(String periodUnit) {
        tvPeriodUnit.setText(periodUnit);
    }

    public void setSubscriptionPlan(String price) {
        tvPrice.setText(price);
    }

    @Override
    public boolean performClick() {
        // The group matches children by id, so each button needs its own id for only this one to
        // end up checked.
        if (getParent() instanceof SubscriptionRadioGroup) {
            ((SubscriptionRadioGroup) getParent()).check(getId());
        } else {
            setChecked(true);
        }
        // Called after the checked state has changed, so any click listener already sees the new
        // state.
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundColor(checked ? CHECKED_COLOR : Color.TRANSPARENT);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Flips only this view and bypasses the group, so siblings keep their state and the
        // group's stored id is not updated.
        setChecked(!checked);
    }
}

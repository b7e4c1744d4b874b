/*
 * Connects PhoneInputFragment's four view fields to views found by id under the given root. It
 * also wires the next button and the country code field so that clicks call next() and
 * showCountryList(). The constructor fills everything at once and fails when a required view is
 * missing. unbind clears the fields and click listeners and can succeed only once.
 */
package com.lannozo.lovelock.fragment.registration;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class PhoneInputFragment_ViewBinding implements Unbinder {
  private PhoneInputFragment target;

  /**
   * Both views are kept so that unbind can detach their click listeners.
   */
  private View nextBtnClickView;
  private View countryCodeClickView;

  @UiThread
  public PhoneInputFragment_ViewBinding(final PhoneInputFragment target, View source) {
    this.target = target;

    target.phoneField = Utils.findRequiredViewAsType(source, R.id.phone_field, "field 'phoneField'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.nextBtn, "field 'nextBtn' and method 'next'");
    target.nextBtn = Utils.castView(view, R.id.nextBtn, "field 'nextBtn'", Button.class);
    nextBtnClickView = view;
    // DebouncingOnClickListener collapses rapid repeated clicks into one, so a double tap does not
    // call next() twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.country_code_field, "field 'countryCodeField' and method 'showCountryList'");
    target.countryCodeField = Utils.castView(view, R.id.country_code_field, "field 'countryCodeField'", EditText.class);
    countryCodeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCountryList();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneInputFragment target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneField = null;
    target.nextBtn = null;
    target.progress = null;
    target.countryCodeField = null;

    // Removing the listeners drops the views' references to the fragment through the anonymous
    // click handlers.
    nextBtnClickView.setOnClickListener(null);
    nextBtnClickView = null;
    countryCodeClickView.setOnClickListener(null);
    countryCodeClickView = null;
  }
}

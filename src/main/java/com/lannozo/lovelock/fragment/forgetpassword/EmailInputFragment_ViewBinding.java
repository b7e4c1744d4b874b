/*
 * Connects EmailInputFragment's annotated fields to the views in its layout and routes clicks on
 * the next button to its next method. The constructor looks up each view by id, failing if a
 * required one is missing, and installs a debouncing click listener. unbind clears all of this and
 * may run only once.
 */
package com.lannozo.lovelock.fragment.forgetpassword;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class EmailInputFragment_ViewBinding implements Unbinder {
  private EmailInputFragment target;

  /**
   * Kept so unbind can remove the click listener after the fragment's own nextBtn field has been
   * cleared.
   */
  private View nextBtnView;

  @UiThread
  public EmailInputFragment_ViewBinding(final EmailInputFragment target, View source) {
    this.target = target;

    View view;
    target.emailField = Utils.findRequiredViewAsType(source, R.id.email_field, "field 'emailField'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.nextBtn, "field 'nextBtn' and method 'next'");
    target.nextBtn = Utils.castView(view, R.id.nextBtn, "field 'nextBtn'", Button.class);
    nextBtnView = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so a fast double tap
    // calls next only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.emailFieldLayout = Utils.findRequiredViewAsType(source, R.id.email_field_layout, "field 'emailFieldLayout'", TextInputLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EmailInputFragment target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailField = null;
    target.nextBtn = null;
    target.progress = null;
    target.emailFieldLayout = null;

    // Removing the listener keeps later clicks from reaching a fragment whose fields are now null.
    nextBtnView.setOnClickListener(null);
    nextBtnView = null;
  }
}

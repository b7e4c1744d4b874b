/*
 * Binds EmailVerificationCompleteFragment to its inflated layout. The constructor looks up each
 * required view by id, stores it in the fragment's package-visible field, and routes taps on the
 * verify and try-again views to verify() and tryAgain(). unbind reverses all of this: it nulls the
 * fragment's fields and removes both click listeners, and it can run once.
 */
package com.lannozo.lovelock.fragment.completeProfile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class EmailVerificationCompleteFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind sees null and throws.
   */
  private EmailVerificationCompleteFragment target;

  /**
   * The clickable views are kept so unbind can detach their listeners.
   */
  private View verifyView;
  private View tryAgainView;

  @UiThread
  public EmailVerificationCompleteFragment_ViewBinding(final EmailVerificationCompleteFragment target, View source) {
    this.target = target;

    View view;
    // The lookup fails with an exception naming the field when the id is missing or the view has
    // another type.
    target.tieVerificationCode = Utils.findRequiredViewAsType(source, R.id.verification_code_input, "field 'tieVerificationCode'", TextInputEditText.class);
    target.tilVerificationCode = Utils.findRequiredViewAsType(source, R.id.verification_code_layout, "field 'tilVerificationCode'", TextInputLayout.class);
    // A single lookup serves both the field and the click handler for this id.
    view = Utils.findRequiredView(source, R.id.verify_btn, "field 'verificationButton' and method 'verify'");
    target.verificationButton = Utils.castView(view, R.id.verify_btn, "field 'verificationButton'", Button.class);
    verifyView = view;
    // The debouncing listener filters out rapid repeated taps before calling the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.verify();
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.verificationCodeInputText = Utils.findRequiredViewAsType(source, R.id.verification_code_input_msg, "field 'verificationCodeInputText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.try_again, "field 'tryAgain' and method 'tryAgain'");
    target.tryAgain = Utils.castView(view, R.id.try_again, "field 'tryAgain'", TextView.class);
    tryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.tryAgain();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EmailVerificationCompleteFragment target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tieVerificationCode = null;
    target.tilVerificationCode = null;
    target.verificationButton = null;
    target.progress = null;
    target.verificationCodeInputText = null;
    target.tryAgain = null;

    // Removing the listeners stops the views from keeping a reference to the fragment.
    verifyView.setOnClickListener(null);
    verifyView = null;
    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
  }
}

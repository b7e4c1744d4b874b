/*
 * Connects EmailVerificationFragment to its layout. The constructor looks up each required view by
 * id and assigns it to the matching package-private field. It then wires the verify and try-again
 * views to the fragment's methods, and unbind reverses all of this. A missing view or one of the
 * wrong type makes the lookup throw during binding, so layout ids and field types must stay in
 * step.
 */
package com.lannozo.lovelock.fragment.registration;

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

public class EmailVerificationFragment_ViewBinding implements Unbinder {
  private EmailVerificationFragment target;

  /**
   * Kept so unbind can remove the click listeners from these exact views.
   */
  private View verifyButtonView;
  private View tryAgainView;

  @UiThread
  public EmailVerificationFragment_ViewBinding(final EmailVerificationFragment target,
      View source) {
    this.target = target;

    View view;
    target.tieVerificationCode = Utils.findRequiredViewAsType(source, R.id.verification_code_input, "field 'tieVerificationCode'", TextInputEditText.class);
    target.tilVerificationCode = Utils.findRequiredViewAsType(source, R.id.verification_code_layout, "field 'tilVerificationCode'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.verify_btn, "field 'verificationButton' and method 'verify'");
    target.verificationButton = Utils.castView(view, R.id.verify_btn, "field 'verificationButton'", Button.class);
    verifyButtonView = view;
    // ButterKnife's debouncing listener ignores further clicks on bound views until the main
    // thread has run its queue, so one tap cannot trigger verify twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.verify();
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.verificationCodeInputText = Utils.findRequiredViewAsType(source, R.id.verification_code_input_msg, "field 'verificationCodeInputText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.try_again, "field 'tryAgain' and method 'tryAgain'");
    target.tryAgain = Utils.castView(view, R.id.try_again, "field 'tryAgain'", TextView.class);
    tryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.tryAgain();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EmailVerificationFragment target = this.target;
    // A second unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tieVerificationCode = null;
    target.tilVerificationCode = null;
    target.verificationButton = null;
    target.progress = null;
    target.verificationCodeInputText = null;
    target.tryAgain = null;

    // Removing the listeners stops the views from holding the fragment through the anonymous
    // listener classes.
    verifyButtonView.setOnClickListener(null);
    verifyButtonView = null;
    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
  }
}

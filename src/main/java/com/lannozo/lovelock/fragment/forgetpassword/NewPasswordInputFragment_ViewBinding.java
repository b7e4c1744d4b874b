/*
 * Connects the fragment's annotated view fields to the views under a given root and sends clicks
 * on the try-again link and confirm button to tryAgain and resetPassword. Each lookup is required:
 * it fails with an exception if the id is missing or the view has the wrong type. Clicks go
 * through DebouncingOnClickListener, which drops repeated clicks that arrive before the previous
 * one is handled. unbind reverses all of this and can run only once.
 */
package com.lannozo.lovelock.fragment.forgetpassword;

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

public class NewPasswordInputFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind and used to detect a second unbind.
   */
  private NewPasswordInputFragment target;

  /**
   * The two clickable views are kept so unbind can remove their listeners.
   */
  private View view2131296860;

  private View view2131296397;

  @UiThread
  public NewPasswordInputFragment_ViewBinding(final NewPasswordInputFragment target,
      View source) {
    this.target = target;

    View view;
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.tieVerificationCode = Utils.findRequiredViewAsType(source, R.id.verification_code_input, "field 'tieVerificationCode'", TextInputEditText.class);
    target.tilVerificationCode = Utils.findRequiredViewAsType(source, R.id.verification_code_layout, "field 'tilVerificationCode'", TextInputLayout.class);
    target.verificationCodeInputText = Utils.findRequiredViewAsType(source, R.id.verification_code_input_msg, "field 'verificationCodeInputText'", TextView.class);
    target.passwordField = Utils.findRequiredViewAsType(source, R.id.password_field, "field 'passwordField'", TextInputEditText.class);
    target.passwordFieldLayout = Utils.findRequiredViewAsType(source, R.id.password_field_layout, "field 'passwordFieldLayout'", TextInputLayout.class);
    // One lookup serves both the field and the click handler, and the text names both for the
    // error message.
    view = Utils.findRequiredView(source, R.id.try_again, "field 'tryAgain' and method 'tryAgain'");
    target.tryAgain = Utils.castView(view, R.id.try_again, "field 'tryAgain'", TextView.class);
    view2131296860 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tryAgain();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirmBtn, "field 'confirmBtn' and method 'resetPassword'");
    target.confirmBtn = Utils.castView(view, R.id.confirmBtn, "field 'confirmBtn'", Button.class);
    view2131296397 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetPassword();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NewPasswordInputFragment target = this.target;
    // Calling unbind twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progress = null;
    target.tieVerificationCode = null;
    target.tilVerificationCode = null;
    target.verificationCodeInputText = null;
    target.passwordField = null;
    target.passwordFieldLayout = null;
    target.tryAgain = null;
    target.confirmBtn = null;

    // Removing the listeners drops the inner classes that reference the fragment, so the views no
    // longer keep it reachable.
    view2131296860.setOnClickListener(null);
    view2131296860 = null;
    view2131296397.setOnClickListener(null);
    view2131296397 = null;
  }
}

/*
 * Connects LoginActivity's annotated fields and click methods to its views. The constructor looks
 * up each required view by id under source, casts it to the field's type and assigns it, and
 * attaches debouncing click listeners that call login and forgetPassword. unbind reverses this by
 * clearing the fields and listeners, and it can run only once.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View loginBtnView;
  private View forgetPasswordBtnView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Uses the window's decor view as the root, so ids are looked up across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.email_field = Utils.findRequiredViewAsType(source, R.id.email_field, "field 'email_field'", TextInputEditText.class);
    target.emailFieldLayout = Utils.findRequiredViewAsType(source, R.id.email_field_layout, "field 'emailFieldLayout'", TextInputLayout.class);
    target.passwordFieldLayout = Utils.findRequiredViewAsType(source, R.id.password_field_layout, "field 'passwordFieldLayout'", TextInputLayout.class);
    target.passwordField = Utils.findRequiredViewAsType(source, R.id.password_field, "field 'passwordField'", TextInputEditText.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", RelativeLayout.class);
    // The login button is both a field and a click target, so its view is fetched once, cast for
    // the field and kept in loginBtnView for unbind.
    view = Utils.findRequiredView(source, R.id.login_btn, "field 'loginBtn' and method 'login'");
    target.loginBtn = Utils.castView(view, R.id.login_btn, "field 'loginBtn'", Button.class);
    loginBtnView = view;
    // The debouncing listener filters out rapid repeat taps, so a quick double tap does not call
    // login twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.forgot_password_btn, "field 'forgetPasswordBtn' and method 'forgetPassword'");
    target.forgetPasswordBtn = Utils.castView(view, R.id.forgot_password_btn, "field 'forgetPasswordBtn'", Button.class);
    forgetPasswordBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forgetPassword();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.email_field = null;
    target.emailFieldLayout = null;
    target.passwordFieldLayout = null;
    target.passwordField = null;
    target.progress = null;
    target.loginBtn = null;
    target.forgetPasswordBtn = null;

    // Listeners are removed so the views no longer call into the activity.
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
    forgetPasswordBtnView.setOnClickListener(null);
    forgetPasswordBtnView = null;
  }
}

/*
 * Attaches ChangePasswordActivity's six view fields and its confirm-button click to the views
 * under a root, and clears them on unbind. The confirm button is looked up once and serves both as
 * the confirmBtn field and as the view whose click calls changePassword. unbind nulls the target
 * first, so a repeated call throws IllegalStateException instead of touching already-cleared
 * fields.
 */
package com.lannozo.lovelock.activity;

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

public class ChangePasswordActivity_ViewBinding implements Unbinder {
  private ChangePasswordActivity target;

  private View view7f09008d;

  @UiThread
  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangePasswordActivity_ViewBinding(final ChangePasswordActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups fail at bind time, with the quoted field name in the message, if an id is
    // missing or has the wrong view type.
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.oldPasswordField = Utils.findRequiredViewAsType(source, R.id.old_password_field, "field 'oldPasswordField'", TextInputEditText.class);
    target.oldPasswordFieldLayout = Utils.findRequiredViewAsType(source, R.id.old_password_field_layout, "field 'oldPasswordFieldLayout'", TextInputLayout.class);
    target.newPasswordField = Utils.findRequiredViewAsType(source, R.id.new_password_field, "field 'newPasswordField'", TextInputEditText.class);
    target.newPasswordFieldLayout = Utils.findRequiredViewAsType(source, R.id.new_password_field_layout, "field 'newPasswordFieldLayout'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.confirmBtn, "field 'confirmBtn' and method 'changePassword'");
    // castView checks the already-found view against Button, so one lookup feeds both the field
    // and the listener.
    target.confirmBtn = Utils.castView(view, R.id.confirmBtn, "field 'confirmBtn'", Button.class);
    view7f09008d = view;
    // The debouncing listener ignores clicks that come in quick succession, so a double tap does
    // not call changePassword twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePassword();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangePasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progress = null;
    target.oldPasswordField = null;
    target.oldPasswordFieldLayout = null;
    target.newPasswordField = null;
    target.newPasswordFieldLayout = null;
    target.confirmBtn = null;

    view7f09008d.setOnClickListener(null);
    view7f09008d = null;
  }
}

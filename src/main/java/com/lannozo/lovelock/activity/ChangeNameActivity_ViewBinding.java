/*
 * Connects ChangeNameActivity's two fields and its change-name button to the views under a root,
 * and removes that link on unbind. The one-argument constructor searches the activity window's
 * decor view. unbind works once; a second call throws IllegalStateException.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class ChangeNameActivity_ViewBinding implements Unbinder {
  private ChangeNameActivity target;

  private View view7f090074;

  @UiThread
  public ChangeNameActivity_ViewBinding(ChangeNameActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangeNameActivity_ViewBinding(final ChangeNameActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an error naming the field if the id is absent or the view has another
    // type.
    target.nameFieldLayout = Utils.findRequiredViewAsType(source, R.id.name_field_layout, "field 'nameFieldLayout'", TextInputLayout.class);
    target.nameField = Utils.findRequiredViewAsType(source, R.id.name_field, "field 'nameField'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.change_name_btn, "method 'changeName'");
    view7f090074 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeName();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangeNameActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameFieldLayout = null;
    target.nameField = null;

    // Detaching the listener stops the button from holding the activity through the click handler.
    view7f090074.setOnClickListener(null);
    view7f090074 = null;
  }
}

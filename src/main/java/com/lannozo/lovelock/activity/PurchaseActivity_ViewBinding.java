/*
 * Wires PurchaseActivity's three view fields to its layout and sends taps on the upgrade button to
 * openPurchaseDialog. unbind reverses this once, nulling the fields and removing the listener.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class PurchaseActivity_ViewBinding implements Unbinder {
  private PurchaseActivity target;

  /**
   * Holds the upgrade button so unbind can remove its listener.
   */
  private View view2131296583;

  /**
   * Uses the decor view as root, so setContentView must already have run.
   */
  @UiThread
  public PurchaseActivity_ViewBinding(PurchaseActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PurchaseActivity_ViewBinding(final PurchaseActivity target, View source) {
    this.target = target;

    View view;
    // The button is fetched once, cast for the field, and kept so its listener can be detached. A
    // missing id or wrong type throws IllegalStateException.
    view = Utils.findRequiredView(source, R.id.lovelock_plus_btn, "field 'btnGetLockLockPlus' and method 'openPurchaseDialog'");
    target.btnGetLockLockPlus = Utils.castView(view, R.id.lovelock_plus_btn, "field 'btnGetLockLockPlus'", Button.class);
    view2131296583 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPurchaseDialog();
      }
    });
    target.tvAlreadySubscribed = Utils.findRequiredViewAsType(source, R.id.text_view_already_subscribed, "field 'tvAlreadySubscribed'", TextView.class);
    target.pbCheckProgressSubscription = Utils.findRequiredViewAsType(source, R.id.check_progress_subscription, "field 'pbCheckProgressSubscription'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PurchaseActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnGetLockLockPlus = null;
    target.tvAlreadySubscribed = null;
    target.pbCheckProgressSubscription = null;

    view2131296583.setOnClickListener(null);
    view2131296583 = null;
  }
}

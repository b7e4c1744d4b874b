/*
 * Connects MyProfileFragment to its layout. The constructor assigns the toolbar and shimmer fields
 * and sends clicks on the plus button to openPurchaseActivity through a debouncing listener;
 * unbind clears all of this. A second unbind throws IllegalStateException because target is
 * already null.
 */
package com.lannozo.lovelock.fragment.viewpager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lannozo.lovelock.R;

public class MyProfileFragment_ViewBinding implements Unbinder {
  private MyProfileFragment target;

  /**
   * Kept so unbind can remove the click listener from the plus button.
   */
  private View view2131296343;

  @UiThread
  public MyProfileFragment_ViewBinding(final MyProfileFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // mismatch fails at bind time.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.shimmerFrameLayoutProgress = Utils.findRequiredViewAsType(source, R.id.shimmer_frame_layout_progress, "field 'shimmerFrameLayoutProgress'", ShimmerFrameLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_my_lovelock_plus, "method 'openPurchaseActivity'");
    view2131296343 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openPurchaseActivity();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.shimmerFrameLayoutProgress = null;

    view2131296343.setOnClickListener(null);
    view2131296343 = null;
  }
}

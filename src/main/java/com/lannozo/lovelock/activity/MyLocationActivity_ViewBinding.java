/*
 * Connects MyLocationActivity's tvLatLng field and its selectLocation click method to views found
 * by id under source, using a debouncing click listener; unbind clears the field and the listener
 * and throws if called twice.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class MyLocationActivity_ViewBinding implements Unbinder {
  private MyLocationActivity target;

  private View selectLocationBtnView;

  @UiThread
  public MyLocationActivity_ViewBinding(MyLocationActivity target) {
    // Uses the window's decor view as the root for all id lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyLocationActivity_ViewBinding(final MyLocationActivity target, View source) {
    this.target = target;

    View view;
    target.tvLatLng = Utils.findRequiredViewAsType(source, R.id.tv_lat_lng, "field 'tvLatLng'", TextView.class);
    // The select button has no field, so its view is kept only in selectLocationBtnView, so that
    // unbind can clear its listener.
    view = Utils.findRequiredView(source, R.id.btn_select_location, "method 'selectLocation'");
    selectLocationBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectLocation();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyLocationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvLatLng = null;

    selectLocationBtnView.setOnClickListener(null);
    selectLocationBtnView = null;
  }
}

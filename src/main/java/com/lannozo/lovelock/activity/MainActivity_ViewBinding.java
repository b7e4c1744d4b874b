/*
 * Finds MainActivity's pager and bottom navigation in a view tree and stores them in the
 * activity's fields, and unbind clears those fields again. The one-argument constructor searches
 * the window's decor view, and the two-argument one searches any root it is given.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;
import com.lannozo.lovelock.customview.CustomViewPager;

/**
 * Binds MainActivity's pager and bottom navigation. Written by hand in the generated form, since
 * the annotation processor does not run.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Throws when the id is missing or the view is of another type; the quoted field name goes
    // into that error's message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", CustomViewPager.class);
    target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'bottomNavigationView'", BottomNavigationView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // unbind works once: target is cleared first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be freed while the activity object still exists.
    target.viewPager = null;
    target.bottomNavigationView = null;
  }
}

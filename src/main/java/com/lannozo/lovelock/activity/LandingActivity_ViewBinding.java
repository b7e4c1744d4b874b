/*
 * Connects LandingActivity's annotated fields and click handlers to views in a layout. The
 * constructor looks up the pager, indicator, progress overlay and three buttons by id, and
 * attaches listeners that call createAccount, openLoginActivity and loginWithFb. unbind reverses
 * this, nulling the target's fields and detaching each listener.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

import me.relex.circleindicator.CircleIndicator;

public class LandingActivity_ViewBinding implements Unbinder {
  private LandingActivity target;

  private View view2131296410;

  private View view2131296580;

  private View view2131296581;

  @UiThread
  public LandingActivity_ViewBinding(LandingActivity target) {
    // With only a target, the activity's decor view is the search root, so setContentView must
    // already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LandingActivity_ViewBinding(final LandingActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw when an id is missing or the view has the wrong type, naming the
    // field or method in the message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.splash_viewpager, "field 'viewPager'", ViewPager.class);
    target.circleIndicator = Utils.findRequiredViewAsType(source, R.id.splash_viewpager_indicator, "field 'circleIndicator'", CircleIndicator.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.create_account_btn, "method 'createAccount'");
    view2131296410 = view;
    // The debouncing listener filters out rapid repeated clicks before calling the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_btn, "method 'openLoginActivity'");
    view2131296580 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openLoginActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_fb_btn, "method 'loginWithFb'");
    view2131296581 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginWithFb();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LandingActivity target = this.target;
    // Calling unbind a second time throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.circleIndicator = null;
    target.progress = null;

    // The stored button references exist so their listeners can be removed here.
    view2131296410.setOnClickListener(null);
    view2131296410 = null;
    view2131296580.setOnClickListener(null);
    view2131296580 = null;
    view2131296581.setOnClickListener(null);
    view2131296581 = null;
  }
}

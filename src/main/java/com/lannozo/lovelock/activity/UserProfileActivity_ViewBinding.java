/*
 * Connects UserProfileActivity's annotated view fields to views found by id, wires the like
 * button, and clears both on unbind. The constructor looks each id up under a source view, by
 * default the activity's decor view, so the layout must already be set. A missing view, or one of
 * the wrong type, throws, and the quoted field text goes into the message. unbind may run once: it
 * nulls the stored target first, then clears every field and detaches the click listener.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.customview.SquareFrameLayout;

import me.relex.circleindicator.CircleIndicator;

public class UserProfileActivity_ViewBinding implements Unbinder {
  private UserProfileActivity target;

  /**
   * Kept so unbind can detach the click listener after the target's likeBtn field has been nulled.
   */
  private View likeBtnView;

  @UiThread
  public UserProfileActivity_ViewBinding(UserProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserProfileActivity_ViewBinding(final UserProfileActivity target, View source) {
    this.target = target;

    View view;
    target.appBar = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBar'", AppBarLayout.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar_layout, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CircleIndicator.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.aboutMeText = Utils.findRequiredViewAsType(source, R.id.about_me, "field 'aboutMeText'", TextView.class);
    target.workText = Utils.findRequiredViewAsType(source, R.id.work, "field 'workText'", TextView.class);
    target.schoolText = Utils.findRequiredViewAsType(source, R.id.school, "field 'schoolText'", TextView.class);
    target.distanceText = Utils.findRequiredViewAsType(source, R.id.distance, "field 'distanceText'", TextView.class);
    target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", SquareFrameLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.aboutMeLayout = Utils.findRequiredViewAsType(source, R.id.about_me_layout, "field 'aboutMeLayout'", LinearLayout.class);
    target.workLayout = Utils.findRequiredViewAsType(source, R.id.work_layout, "field 'workLayout'", LinearLayout.class);
    target.schoolLayout = Utils.findRequiredViewAsType(source, R.id.school_layout, "field 'schoolLayout'", LinearLayout.class);
    // Looked up as a plain View because the same view serves both the field and the click
    // listener; castView then checks its type.
    view = Utils.findRequiredView(source, R.id.like_btn, "field 'likeBtn' and method 'finishActivityAndLikeUser'");
    target.likeBtn = Utils.castView(view, R.id.like_btn, "field 'likeBtn'", FloatingActionButton.class);
    likeBtnView = view;
    // DebouncingOnClickListener drops clicks that arrive right after one it already handled, so a
    // double tap finishes the activity only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.finishActivityAndLikeUser();
      }
    });
    target.playerControlView = Utils.findRequiredViewAsType(source, R.id.player_control_view, "field 'playerControlView'", PlayerControlView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserProfileActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appBar = null;
    target.collapsingToolbarLayout = null;
    target.toolbar = null;
    target.indicator = null;
    target.viewPager = null;
    target.aboutMeText = null;
    target.workText = null;
    target.schoolText = null;
    target.distanceText = null;
    target.frame = null;
    target.progressBar = null;
    target.aboutMeLayout = null;
    target.workLayout = null;
    target.schoolLayout = null;
    target.likeBtn = null;
    target.playerControlView = null;

    likeBtnView.setOnClickListener(null);
    likeBtnView = null;
  }
}

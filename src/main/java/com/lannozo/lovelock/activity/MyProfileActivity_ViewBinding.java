/*
 * Wires MyProfileActivity's view fields to the views in its layout, hooks eight click listeners to
 * seven of the activity's methods, and undoes both in unbind. The constructor looks up each id
 * under a root view, casts the result to the field's declared type and writes it straight onto the
 * activity, so the layout must already be in place when binding runs. Each view that gets a
 * listener is also kept in a field of this object, because unbind needs it to detach the listener
 * after the activity's own fields are nulled. One bind and one unbind form a pair; after unbind
 * the object cannot be used again.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lannozo.lovelock.R;
import com.lannozo.lovelock.customview.SquareFrameLayout;

import me.relex.circleindicator.CircleIndicator;

public class MyProfileActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. Unbind sets it to null, which is how a second unbind is detected.
   */
  private MyProfileActivity target;

  /**
   * Views that had a click listener attached, one per listener. Unbind uses them to remove the
   * listeners, since some of these views (such as the dob_layout one) have no matching field on
   * the activity.
   */
  private View view2131296452;

  private View view2131296462;

  private View view2131296682;

  private View view2131296674;

  private View view2131296550;

  private View view2131296552;

  private View view2131296554;

  private View view2131296451;

  /**
   * Binds against the window's decor view so that every id in the activity's content is reachable.
   * The activity must have called setContentView first, or the required lookups find nothing and
   * throw.
   */
  @UiThread
  public MyProfileActivity_ViewBinding(MyProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup is required: a missing id throws IllegalStateException, and so does a view of the
   * wrong type. The quoted description only feeds that exception message. Order matters only in
   * that every view is resolved before the constructor returns, so a bad layout fails at once and
   * not on first use.
   */
  @UiThread
  public MyProfileActivity_ViewBinding(final MyProfileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType does the lookup and the cast in one step, for fields that need no
    // listener.
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CircleIndicator.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", SquareFrameLayout.class);
    target.appBar = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBar'", AppBarLayout.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar_layout, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progress'", RelativeLayout.class);
    target.aboutMeLayout = Utils.findRequiredViewAsType(source, R.id.about_me_layout, "field 'aboutMeLayout'", TextInputLayout.class);
    target.emailLayout = Utils.findRequiredViewAsType(source, R.id.email_layout, "field 'emailLayout'", TextInputLayout.class);
    target.aboutMeText = Utils.findRequiredViewAsType(source, R.id.about_me_text, "field 'aboutMeText'", TextInputEditText.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'nameText'", TextInputEditText.class);
    // For a view that is both a field and a click target, the raw view is fetched once, then cast
    // for the field and kept uncast for detaching its listener later.
    view = Utils.findRequiredView(source, R.id.dob_text, "field 'dobText' and method 'chooseDob'");
    target.dobText = Utils.castView(view, R.id.dob_text, "field 'dobText'", TextInputEditText.class);
    view2131296452 = view;
    // The debouncing listener drops a second click that arrives before the first one has been let
    // through on the main thread, so a fast double tap opens the date chooser once, not twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseDob();
      }
    });
    // Same pattern as dobText: the email field itself is the click target that calls
    // registerEmail, which suggests the field is tapped rather than typed into.
    view = Utils.findRequiredView(source, R.id.email_text, "field 'emailText' and method 'registerEmail'");
    target.emailText = Utils.castView(view, R.id.email_text, "field 'emailText'", TextInputEditText.class);
    view2131296462 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.registerEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.phone_text, "field 'phoneText' and method 'changePhone'");
    target.phoneText = Utils.castView(view, R.id.phone_text, "field 'phoneText'", TextInputEditText.class);
    view2131296682 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePhone();
      }
    });
    view = Utils.findRequiredView(source, R.id.password_text, "field 'passwordText' and method 'changePassword'");
    target.passwordText = Utils.castView(view, R.id.password_text, "field 'passwordText'", TextInputEditText.class);
    view2131296674 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePassword();
      }
    });
    target.workText = Utils.findRequiredViewAsType(source, R.id.work_text, "field 'workText'", TextInputEditText.class);
    target.schoolText = Utils.findRequiredViewAsType(source, R.id.school_text, "field 'schoolText'", TextInputEditText.class);
    // A RadioGroup binding only; no selection listener is attached here, so the activity reads or
    // watches the gender choice itself.
    target.iAmGenderRadio = Utils.findRequiredViewAsType(source, R.id.iam_gender, "field 'iAmGenderRadio'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.insta_connect, "field 'instaConnectBtn' and method 'connectToInstagram'");
    target.instaConnectBtn = Utils.castView(view, R.id.insta_connect, "field 'instaConnectBtn'", Button.class);
    view2131296550 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.connectToInstagram();
      }
    });
    target.instaConnectProgress = Utils.findRequiredViewAsType(source, R.id.insta_connect_progress, "field 'instaConnectProgress'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.insta_disconnect, "field 'instaDisconnectBtn' and method 'disconnectFromInstagram'");
    target.instaDisconnectBtn = Utils.castView(view, R.id.insta_disconnect, "field 'instaDisconnectBtn'", TextView.class);
    view2131296552 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.disconnectFromInstagram();
      }
    });
    target.instaPhotosLayout = Utils.findRequiredViewAsType(source, R.id.insta_photos, "field 'instaPhotosLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.instagram_username, "field 'instagramUsername' and method 'openInstagramProfile'");
    target.instagramUsername = Utils.castView(view, R.id.instagram_username, "field 'instagramUsername'", TextView.class);
    view2131296554 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openInstagramProfile();
      }
    });
    // From here to phoneLayout the views are plain fields with no listeners; the record, discard,
    // save and delete buttons get their handlers elsewhere, if at all.
    target.dummyLayout = Utils.findRequiredViewAsType(source, R.id.dummy_layout, "field 'dummyLayout'", LinearLayout.class);
    target.removeEmailBtn = Utils.findRequiredViewAsType(source, R.id.remove_email_btn, "field 'removeEmailBtn'", ImageButton.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.btnRecord = Utils.findRequiredViewAsType(source, R.id.btn_record, "field 'btnRecord'", Button.class);
    target.chronometer = Utils.findRequiredViewAsType(source, R.id.chronometer, "field 'chronometer'", Chronometer.class);
    target.playerControlView = Utils.findRequiredViewAsType(source, R.id.player_control_view, "field 'playerControlView'", PlayerControlView.class);
    target.btnDiscard = Utils.findRequiredViewAsType(source, R.id.btn_discard, "field 'btnDiscard'", Button.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", Button.class);
    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.btn_delete, "field 'btnDelete'", ImageButton.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.phoneLayout = Utils.findRequiredViewAsType(source, R.id.phone_layout, "field 'phoneLayout'", TextInputLayout.class);
    // dob_layout gets a listener but no field, so a tap on either the layout or dobText calls
    // chooseDob. Its view is held only in view2131296451, which unbind needs to clear it.
    view = Utils.findRequiredView(source, R.id.dob_layout, "method 'chooseDob'");
    view2131296451 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseDob();
      }
    });
  }

  /**
   * Must be called at most once, on the UI thread; overriding code must call through to this
   * method.
   */
  @Override
  @CallSuper
  public void unbind() {
    MyProfileActivity target = this.target;
    // A second call finds target already null and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before any views are released, so even if a later step throws, the
    // binding already counts as spent.
    this.target = null;

    // Nulling every activity field drops the activity's hold on the view tree after it is
    // destroyed.
    target.indicator = null;
    target.viewPager = null;
    target.recyclerView = null;
    target.frame = null;
    target.appBar = null;
    target.collapsingToolbarLayout = null;
    target.toolbar = null;
    target.progress = null;
    target.aboutMeLayout = null;
    target.emailLayout = null;
    target.aboutMeText = null;
    target.nameText = null;
    target.dobText = null;
    target.emailText = null;
    target.phoneText = null;
    target.passwordText = null;
    target.workText = null;
    target.schoolText = null;
    target.iAmGenderRadio = null;
    target.instaConnectBtn = null;
    target.instaConnectProgress = null;
    target.instaDisconnectBtn = null;
    target.instaPhotosLayout = null;
    target.instagramUsername = null;
    target.dummyLayout = null;
    target.removeEmailBtn = null;
    target.swipeRefreshLayout = null;
    target.btnRecord = null;
    target.chronometer = null;
    target.playerControlView = null;
    target.btnDiscard = null;
    target.btnSave = null;
    target.btnDelete = null;
    target.progressBar = null;
    target.phoneLayout = null;

    // The listeners capture the activity as a final local, so leaving them on the views would keep
    // the activity reachable through the views. Each listener is removed and its view reference is
    // dropped.
    view2131296452.setOnClickListener(null);
    view2131296452 = null;
    view2131296462.setOnClickListener(null);
    view2131296462 = null;
    view2131296682.setOnClickListener(null);
    view2131296682 = null;
    view2131296674.setOnClickListener(null);
    view2131296674 = null;
    view2131296550.setOnClickListener(null);
    view2131296550 = null;
    view2131296552.setOnClickListener(null);
    view2131296552 = null;
    view2131296554.setOnClickListener(null);
    view2131296554 = null;
    view2131296451.setOnClickListener(null);
    view2131296451 = null;
  }
}

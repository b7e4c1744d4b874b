/*
 * Binds SettingsActivity's views to its fields and wires up its click handlers, using
 * ButterKnife's Unbinder contract. The constructor looks up each required id under a source view
 * and casts it to the field's type. It attaches debounced click listeners to the delete-account
 * button and to three link views, all three of which call openGDPRLink with the clicked view.
 * unbind nulls every bound field, removes the listeners, and throws if it is called a second time.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bikcrum.widget.RangeBar;
import com.lannozo.lovelock.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; a null value marks the bindings as already cleared.
   */
  private SettingsActivity target;

  /**
   * Views that received listeners are kept here so unbind can detach them.
   */
  private View viewDeleteAccountBtn;

  private View viewTnc;

  private View viewPrivacy;

  private View viewLegal;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is missing from the layout, and the description string
    // names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.delete_acc_btn, "field 'deleteAccountBtn' and method 'deleteAccount'");
    target.deleteAccountBtn = Utils.castView(view, R.id.delete_acc_btn, "field 'deleteAccountBtn'", Button.class);
    viewDeleteAccountBtn = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so
    // deleteAccount is not triggered twice by a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteAccount();
      }
    });
    target.distanceBar = Utils.findRequiredViewAsType(source, R.id.distance_bar, "field 'distanceBar'", RangeBar.class);
    target.ageRangeBar = Utils.findRequiredViewAsType(source, R.id.age_range_bar, "field 'ageRangeBar'", RangeBar.class);
    target.distanceText = Utils.findRequiredViewAsType(source, R.id.distance_text, "field 'distanceText'", TextView.class);
    target.ageRangeText = Utils.findRequiredViewAsType(source, R.id.age_range_text, "field 'ageRangeText'", TextView.class);
    target.interestedInRadio = Utils.findRequiredViewAsType(source, R.id.interested_in_radio, "field 'interestedInRadio'", RadioGroup.class);
    target.dateWithRadio = Utils.findRequiredViewAsType(source, R.id.date_with_radio, "field 'dateWithRadio'", RadioGroup.class);
    target.distanceUnitRadio = Utils.findRequiredViewAsType(source, R.id.dist_unit_radio, "field 'distanceUnitRadio'", RadioGroup.class);
    target.showMyAgeSwitch = Utils.findRequiredViewAsType(source, R.id.show_my_age_switch, "field 'showMyAgeSwitch'", Switch.class);
    target.showMyDistanceSwitch = Utils.findRequiredViewAsType(source, R.id.show_my_dist_switch, "field 'showMyDistanceSwitch'", Switch.class);
    target.rgLocation = Utils.findRequiredViewAsType(source, R.id.rg_location, "field 'rgLocation'", RadioGroup.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", RelativeLayout.class);
    target.appVersionText = Utils.findRequiredViewAsType(source, R.id.app_version_text, "field 'appVersionText'", TextView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.spinnerLanguage = Utils.findRequiredViewAsType(source, R.id.spinner_language, "field 'spinnerLanguage'", Spinner.class);
    // All three link views share one handler, and openGDPRLink receives the clicked view so it can
    // tell the terms, privacy and legal links apart.
    view = Utils.findRequiredView(source, R.id.tv_tnc, "method 'openGDPRLink'");
    viewTnc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openGDPRLink(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_privacy, "method 'openGDPRLink'");
    viewPrivacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openGDPRLink(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_legal, "method 'openGDPRLink'");
    viewLegal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openGDPRLink(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The activity reference is cleared before the fields are, so this binding no longer keeps it
    // alive.
    this.target = null;

    target.deleteAccountBtn = null;
    target.distanceBar = null;
    target.ageRangeBar = null;
    target.distanceText = null;
    target.ageRangeText = null;
    target.interestedInRadio = null;
    target.dateWithRadio = null;
    target.distanceUnitRadio = null;
    target.showMyAgeSwitch = null;
    target.showMyDistanceSwitch = null;
    target.rgLocation = null;
    target.progress = null;
    target.appVersionText = null;
    target.swipeRefreshLayout = null;
    target.spinnerLanguage = null;

    // Listeners are removed so the views stop holding the anonymous listeners that refer back to
    // the activity.
    viewDeleteAccountBtn.setOnClickListener(null);
    viewDeleteAccountBtn = null;
    viewTnc.setOnClickListener(null);
    viewTnc = null;
    viewPrivacy.setOnClickListener(null);
    viewPrivacy = null;
    viewLegal.setOnClickListener(null);
    viewLegal = null;
  }
}

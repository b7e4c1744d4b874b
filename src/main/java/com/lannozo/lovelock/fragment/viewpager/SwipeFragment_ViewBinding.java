/*
 * Connects SwipeFragment to its layout. The constructor assigns the card stack, photo, tutorial
 * and empty-state views, and sends clicks on five buttons to swipeRight, doUndoSwipe,
 * showTutorial, hideTutorial and doBoost through debouncing listeners. unbind reverses this: it
 * nulls every assigned field, removes each listener, and throws IllegalStateException on a second
 * call. The fragment's target fields and methods must not be private, because this class sets and
 * calls them directly.
 */
package com.lannozo.lovelock.fragment.viewpager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;
import com.yuyakaido.android.cardstackview.CardStackView;

import de.hdodenhof.circleimageview.CircleImageView;

public class SwipeFragment_ViewBinding implements Unbinder {
  private SwipeFragment target;

  /**
   * Each stored button view below is kept only so unbind can remove its click listener.
   */
  private View view2131296316;

  private View view2131296573;

  private View view2131296353;

  private View view2131296352;

  private View view2131296881;

  @UiThread
  public SwipeFragment_ViewBinding(final SwipeFragment target, View source) {
    this.target = target;

    View view;
    target.swipeCardView = Utils.findRequiredViewAsType(source, R.id.card_stack_view, "field 'swipeCardView'", CardStackView.class);
    target.myPhoto = Utils.findRequiredViewAsType(source, R.id.my_photo, "field 'myPhoto'", CircleImageView.class);
    target.imageBg = Utils.findRequiredViewAsType(source, R.id.image_bg, "field 'imageBg'", ImageView.class);
    target.imageBgLayout = Utils.findRequiredViewAsType(source, R.id.image_bg_layout, "field 'imageBgLayout'", RelativeLayout.class);
    target.noOneNewAroundYouLayout = Utils.findRequiredViewAsType(source, R.id.no_one_new_around_you, "field 'noOneNewAroundYouLayout'", RelativeLayout.class);
    // The like button is both a field and a click target, so its view is found once and then
    // type-checked by castView.
    view = Utils.findRequiredView(source, R.id.like_btn, "field 'btnLike' and method 'swipeRight'");
    // castView throws if the view is not a FloatingActionButton, so a layout change is caught here
    // rather than at first use.
    target.btnLike = Utils.castView(view, R.id.like_btn, "field 'btnLike'", FloatingActionButton.class);
    view2131296573 = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a fast double tap on like calls
    // swipeRight only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.swipeRight();
      }
    });
    // Handled the same way as like: one lookup gives both the btnUndo field and the doUndoSwipe
    // click.
    view = Utils.findRequiredView(source, R.id.undo_btn, "field 'btnUndo' and method 'doUndoSwipe'");
    target.btnUndo = Utils.castView(view, R.id.undo_btn, "field 'btnUndo'", FloatingActionButton.class);
    view2131296881 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doUndoSwipe();
      }
    });
    target.ivFinger = Utils.findRequiredViewAsType(source, R.id.iv_finger, "field 'ivFinger'", ImageView.class);
    target.rlTutorial = Utils.findRequiredViewAsType(source, R.id.rl_tutorial, "field 'rlTutorial'", RelativeLayout.class);
    target.tvSwipeInfo = Utils.findRequiredViewAsType(source, R.id.tv_swipe_info, "field 'tvSwipeInfo'", TextView.class);
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frameLayout'", FrameLayout.class);
    // The tutorial next and skip buttons are click targets only; no fragment field holds them.
    view = Utils.findRequiredView(source, R.id.btn_tutorial_next, "method 'showTutorial'");
    view2131296352 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTutorial();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_tutorial_skip, "method 'hideTutorial'");
    view2131296353 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideTutorial();
      }
    });
    // The boost button is also click-only and sends taps to doBoost.
    view = Utils.findRequiredView(source, R.id.boost_btn, "method 'doBoost'");
    view2131296316 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doBoost();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SwipeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind fail at the check above instead of writing to
    // the fragment again.
    this.target = null;

    target.swipeCardView = null;
    target.myPhoto = null;
    target.imageBg = null;
    target.imageBgLayout = null;
    target.noOneNewAroundYouLayout = null;
    target.btnLike = null;
    target.btnUndo = null;
    target.ivFinger = null;
    target.rlTutorial = null;
    target.tvSwipeInfo = null;
    target.frameLayout = null;

    // Each listener captured the fragment, so removing them stops taps reaching it after unbind
    // and drops those references.
    view2131296573.setOnClickListener(null);
    view2131296573 = null;
    view2131296881.setOnClickListener(null);
    view2131296881 = null;
    view2131296352.setOnClickListener(null);
    view2131296352 = null;
    view2131296353.setOnClickListener(null);
    view2131296353 = null;
    view2131296316.setOnClickListener(null);
    view2131296316 = null;
  }
}

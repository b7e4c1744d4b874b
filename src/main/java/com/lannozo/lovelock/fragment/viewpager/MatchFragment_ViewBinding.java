package com.lannozo.lovelock.fragment.viewpager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannozo.lovelock.R;

public class MatchFragment_ViewBinding implements Unbinder {
  private MatchFragment target;

  @UiThread
  public MatchFragment_ViewBinding(MatchFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, so the layout must
    // contain all six.
    target.recyclerViewMatchList = Utils.findRequiredViewAsType(source, R.id.recyclerViewMessageList, "field 'recyclerViewMatchList'", RecyclerView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", RelativeLayout.class);
    target.tvDirectMessageLabel = Utils.findRequiredViewAsType(source, R.id.tv_direct_msg_label, "field 'tvDirectMessageLabel'", TextView.class);
    target.pbPagination = Utils.findRequiredViewAsType(source, R.id.pbPagination, "field 'pbPagination'", ProgressBar.class);
    target.rlNoMatches = Utils.findRequiredViewAsType(source, R.id.rl_no_matches, "field 'rlNoMatches'", RelativeLayout.class);
    target.btnRefresh = Utils.findRequiredViewAsType(source, R.id.btnRefresh, "field 'btnRefresh'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MatchFragment target = this.target;
    // A second unbind throws. The target is cleared first, so any later call fails at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding on to the views.
    target.recyclerViewMatchList = null;
    target.progress = null;
    target.tvDirectMessageLabel = null;
    target.pbPagination = null;
    target.rlNoMatches = null;
    target.btnRefresh = null;
  }
}

/*
 * Fills ChatActivity's view fields from a root view and sends four clicks to its methods: send to
 * sendMessage, the user title to openUserProfile, the back arrow to onBackButtonPressed and the
 * attach button to attachFile. Each clickable view is kept in its own field so unbind can remove
 * its listener later. The one-argument constructor uses the activity's decor view as the root.
 * unbind nulls the target and all twelve view fields, then detaches the four listeners, and throws
 * IllegalStateException if called a second time.
 */
package com.lannozo.lovelock.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.lannozo.lovelock.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  private ChatActivity target;

  /**
   * Click-target views are kept only so unbind can detach their listeners.
   */
  private View view7f09020a;

  private View view7f09027e;

  private View view7f090037;

  private View view7f09004a;

  @UiThread
  public ChatActivity_ViewBinding(ChatActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatActivity_ViewBinding(final ChatActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with a message naming the field if its id is missing from the
    // layout or the view has another type.
    target.chatMessageRecyclerView = Utils.findRequiredViewAsType(source, R.id.chat_message_recycler_view, "field 'chatMessageRecyclerView'", RecyclerView.class);
    target.editTextMessageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'editTextMessageBody'", EditText.class);
    target.imageViewUserPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'imageViewUserPhoto'", CircleImageView.class);
    target.textViewUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'textViewUserName'", TextView.class);
    target.pbPagination = Utils.findRequiredViewAsType(source, R.id.pbPagination, "field 'pbPagination'", ProgressBar.class);
    target.fabScrollToBottom = Utils.findRequiredViewAsType(source, R.id.fab_scroll_to_bottom, "field 'fabScrollToBottom'", FloatingActionButton.class);
    // vNewMessage is bound as a plain View with no type check, unlike the other fields.
    target.vNewMessage = Utils.findRequiredView(source, R.id.view_new_message, "field 'vNewMessage'");
    target.tvHeaderChatTime = Utils.findRequiredViewAsType(source, R.id.tv_header_chat_time, "field 'tvHeaderChatTime'", TextView.class);
    target.cvHeaderChatTime = Utils.findRequiredViewAsType(source, R.id.cv_header_chat_time, "field 'cvHeaderChatTime'", CardView.class);
    target.recordView = Utils.findRequiredViewAsType(source, R.id.view_record, "field 'recordView'", RecordView.class);
    target.btnRecord = Utils.findRequiredViewAsType(source, R.id.btn_record, "field 'btnRecord'", RecordButton.class);
    // The send button is found once and used for both the btnSend field and the sendMessage click,
    // so both refer to the same view.
    view = Utils.findRequiredView(source, R.id.send_btn, "field 'btnSend' and method 'sendMessage'");
    target.btnSend = Utils.castView(view, R.id.send_btn, "field 'btnSend'", FloatingActionButton.class);
    view7f09020a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendMessage();
      }
    });
    // The user title and back arrow have no field on the activity; they are bound only for their
    // clicks.
    view = Utils.findRequiredView(source, R.id.user_title, "method 'openUserProfile'");
    view7f09027e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openUserProfile();
      }
    });
    view = Utils.findRequiredView(source, R.id.back_arrow_btn, "method 'onBackButtonPressed'");
    view7f090037 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_attach_file, "method 'attachFile'");
    view7f09004a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // attachFile is the only handler that receives the clicked view.
        target.attachFile(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first makes a second unbind fail fast rather than null the fields
    // again.
    this.target = null;

    target.chatMessageRecyclerView = null;
    target.editTextMessageBody = null;
    target.imageViewUserPhoto = null;
    target.textViewUserName = null;
    target.pbPagination = null;
    target.fabScrollToBottom = null;
    target.vNewMessage = null;
    target.tvHeaderChatTime = null;
    target.cvHeaderChatTime = null;
    target.recordView = null;
    target.btnRecord = null;
    target.btnSend = null;

    // Listeners are removed so the views no longer reference the activity through the anonymous
    // handlers.
    view7f09020a.setOnClickListener(null);
    view7f09020a = null;
    view7f09027e.setOnClickListener(null);
    view7f09027e = null;
    view7f090037.setOnClickListener(null);
    view7f090037 = null;
    view7f09004a.setOnClickListener(null);
    view7f09004a = null;
  }
}

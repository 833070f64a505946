/*
 * Binds the dialog_join_room layout to typed fields: two Buttons, an EditText, two TextViews, two
 * ImageViews and a LinearLayout under a RelativeLayout root. Both inflate methods end in bind,
 * which looks up each of the eight ids in turn. It either builds the binding or throws, naming the
 * first id it could not find. The fields are final and set only by the private constructor, so one
 * instance always refers to a single inflated tree.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogJoinRoomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancelBtn;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final Button joinBtn;

  @NonNull
  public final TextView messageTxt;

  /**
   * The only editable view in this binding. It is assigned as an EditText, so if the layout
   * element with this id is some other type, the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final EditText roomNoEditText;

  @NonNull
  public final TextView txtPopupJoinroomTitle;

  /**
   * Private; only bind calls it, after confirming that every view is present.
   */
  private DialogJoinRoomBinding(@NonNull RelativeLayout rootView, @NonNull Button cancelBtn,
      @NonNull ImageView closeBtn, @NonNull LinearLayout containerDialog,
      @NonNull ImageView dialogBgImg, @NonNull Button joinBtn, @NonNull TextView messageTxt,
      @NonNull EditText roomNoEditText, @NonNull TextView txtPopupJoinroomTitle) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.closeBtn = closeBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.joinBtn = joinBtn;
    this.messageTxt = messageTxt;
    this.roomNoEditText = roomNoEditText;
    this.txtPopupJoinroomTitle = txtPopupJoinroomTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogJoinRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogJoinRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced false here and handled by addView, so bind always gets the layout root,
    // not the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_join_room, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogJoinRoomBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is assigned before each lookup, so after a break it names the failing view. cancel_btn is
    // checked first, so if both it and join_btn are missing, only cancel_btn is reported.
    missingId: {
      id = R.id.cancel_btn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.container_dialog;
      LinearLayout containerDialog = ViewBindings.findChildViewById(rootView, id);
      if (containerDialog == null) {
        break missingId;
      }

      id = R.id.dialog_bg_img;
      ImageView dialogBgImg = ViewBindings.findChildViewById(rootView, id);
      if (dialogBgImg == null) {
        break missingId;
      }

      id = R.id.join_btn;
      Button joinBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinBtn == null) {
        break missingId;
      }

      id = R.id.message_txt;
      TextView messageTxt = ViewBindings.findChildViewById(rootView, id);
      if (messageTxt == null) {
        break missingId;
      }

      id = R.id.room_no_edit_text;
      EditText roomNoEditText = ViewBindings.findChildViewById(rootView, id);
      if (roomNoEditText == null) {
        break missingId;
      }

      id = R.id.txt_popup_joinroom_title;
      TextView txtPopupJoinroomTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPopupJoinroomTitle == null) {
        break missingId;
      }

      // All eight lookups succeeded. The cast requires the layout root to be a RelativeLayout.
      return new DialogJoinRoomBinding((RelativeLayout) rootView, cancelBtn, closeBtn,
          containerDialog, dialogBgImg, joinBtn, messageTxt, roomNoEditText, txtPopupJoinroomTitle);
    }
    // Converts the numeric id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

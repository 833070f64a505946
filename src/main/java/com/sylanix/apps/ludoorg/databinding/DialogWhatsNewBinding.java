/*
 * Binds the views of the dialog_whats_new layout to typed, final fields so callers can reach them
 * without repeated lookups. Callers either inflate the layout, which hands the new tree to bind,
 * or pass an existing tree straight to bind. bind resolves all nine child views in a fixed order
 * and either builds the object or throws, so a binding always holds a complete set of views.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogWhatsNewBinding implements ViewBinding {
  /**
   * Top of the inflated tree. It is kept private and handed out only through getRoot, and it is
   * typed RelativeLayout because bind casts the root to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final ImageView dialogCloseBtn;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final Button dialogOptionNextBtn;

  @NonNull
  public final Button dialogOptionPrevBtn;

  @NonNull
  public final ImageView dialogPlayBtn;

  @NonNull
  public final TextView dialogPositionTxt;

  @NonNull
  public final TextView dialogTitle;

  /**
   * Private, so instances come only from bind, which passes only views it has already checked for
   * null.
   */
  private DialogWhatsNewBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull ImageView dialogCloseBtn, @NonNull TextView dialogMessage,
      @NonNull Button dialogOptionNextBtn, @NonNull Button dialogOptionPrevBtn,
      @NonNull ImageView dialogPlayBtn, @NonNull TextView dialogPositionTxt,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.dialogCloseBtn = dialogCloseBtn;
    this.dialogMessage = dialogMessage;
    this.dialogOptionNextBtn = dialogOptionNextBtn;
    this.dialogOptionPrevBtn = dialogOptionPrevBtn;
    this.dialogPlayBtn = dialogPlayBtn;
    this.dialogPositionTxt = dialogPositionTxt;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so the inflater uses parent only to build layout params
    // and bind gets the layout root rather than the parent. The view is added by hand below; a
    // true attachToParent with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWhatsNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so when a break leaves the block, id names the missing view and
    // later ids are never checked. For example, if dialog_message is absent, three lookups succeed
    // and the fourth breaks out.
    missingId: {
      id = R.id.container_dialog;
      // A view found under this id but of another type fails at this assignment with
      // ClassCastException, not with the missing-view message.
      LinearLayout containerDialog = ViewBindings.findChildViewById(rootView, id);
      if (containerDialog == null) {
        break missingId;
      }

      id = R.id.dialog_bg_img;
      ImageView dialogBgImg = ViewBindings.findChildViewById(rootView, id);
      if (dialogBgImg == null) {
        break missingId;
      }

      id = R.id.dialog_close_btn;
      ImageView dialogCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogCloseBtn == null) {
        break missingId;
      }

      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialog_option_next_btn;
      Button dialogOptionNextBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogOptionNextBtn == null) {
        break missingId;
      }

      id = R.id.dialog_option_prev_btn;
      Button dialogOptionPrevBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogOptionPrevBtn == null) {
        break missingId;
      }

      id = R.id.dialog_play_btn;
      ImageView dialogPlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogPlayBtn == null) {
        break missingId;
      }

      id = R.id.dialog_position_txt;
      TextView dialogPositionTxt = ViewBindings.findChildViewById(rootView, id);
      if (dialogPositionTxt == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The root is cast only after all nine children are found, so a root that is not a
      // RelativeLayout raises ClassCastException here.
      return new DialogWhatsNewBinding((RelativeLayout) rootView, containerDialog, dialogBgImg,
          dialogCloseBtn, dialogMessage, dialogOptionNextBtn, dialogOptionPrevBtn, dialogPlayBtn,
          dialogPositionTxt, dialogTitle);
    }
    // Reached only by a break. Turns the failing id into its full resource name, such as
    // "com.sylanix.apps.ludoorg:id/dialog_title", for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

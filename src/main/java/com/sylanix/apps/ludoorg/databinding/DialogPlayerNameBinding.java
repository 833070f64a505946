/*
 * Holds final, typed references to the views of the dialog_player_name layout: an EditText for the
 * player name, a title, an OK button, a close image and a background image, under a RelativeLayout
 * root. Both inflate overloads create the tree and hand its root to bind. bind looks up the six
 * children one by one, stopping with an exception at the first missing id, and otherwise builds
 * the binding through the private constructor.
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

public final class DialogPlayerNameBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final Button okBtn;

  @NonNull
  public final EditText playerNameEditText;

  @NonNull
  public final TextView titleTxt;

  /**
   * Only bind calls this, after every lookup has returned a view, so no field is ever null.
   */
  private DialogPlayerNameBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg, @NonNull Button okBtn,
      @NonNull EditText playerNameEditText, @NonNull TextView titleTxt) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.okBtn = okBtn;
    this.playerNameEditText = playerNameEditText;
    this.titleTxt = titleTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlayerNameBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlayerNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only supplies layout params here; attachment is decided by the check
    // below.
    View root = inflater.inflate(R.layout.dialog_player_name, parent, false);
    // parent must be non-null whenever attachToParent is true, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree inflated elsewhere, provided its root is a RelativeLayout holding all
   * six ids.
   */
  @NonNull
  public static DialogPlayerNameBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The label lets any failed lookup jump past the constructor call to the throw, with id still
    // holding the id that failed. For example, a layout lacking ok_btn passes close_btn,
    // container_dialog and dialog_bg_img, then breaks with id equal to R.id.ok_btn.
    missingId: {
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

      id = R.id.ok_btn;
      Button okBtn = ViewBindings.findChildViewById(rootView, id);
      if (okBtn == null) {
        break missingId;
      }

      id = R.id.player_name_edit_text;
      // findChildViewById searches below rootView, not rootView itself; a match of the wrong class
      // throws ClassCastException on this assignment.
      EditText playerNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (playerNameEditText == null) {
        break missingId;
      }

      id = R.id.title_txt;
      TextView titleTxt = ViewBindings.findChildViewById(rootView, id);
      if (titleTxt == null) {
        break missingId;
      }

      return new DialogPlayerNameBinding((RelativeLayout) rootView, closeBtn, containerDialog,
          dialogBgImg, okBtn, playerNameEditText, titleTxt);
    }
    // Converts the failing id into its package:id/entry name, so the error identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the inflated dialog_custom layout so callers reach its title, message, four option
 * buttons, close and play images, background image and container through typed fields instead of
 * repeated lookups. Both inflate overloads create the view tree and hand it to bind, which
 * resolves every child ID in a fixed order and only then calls the private constructor. A caller
 * that already holds the tree calls bind directly. Each field is set once in the constructor, so a
 * binding always refers to the single tree it was built from.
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

public final class DialogCustomBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind casts the root it is given to RelativeLayout,
   * so a root of any other class fails there with a ClassCastException.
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

  /**
   * The four option buttons are looked up in the order the fields are declared (four, one, three,
   * two), not in numeric order, which decides which ID a failure message names.
   */
  @NonNull
  public final Button dialogOptionFourBtn;

  @NonNull
  public final Button dialogOptionOneBtn;

  @NonNull
  public final Button dialogOptionThreeBtn;

  @NonNull
  public final Button dialogOptionTwoBtn;

  @NonNull
  public final ImageView dialogPlayBtn;

  @NonNull
  public final TextView dialogTitle;

  private DialogCustomBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull ImageView dialogCloseBtn, @NonNull TextView dialogMessage,
      @NonNull Button dialogOptionFourBtn, @NonNull Button dialogOptionOneBtn,
      @NonNull Button dialogOptionThreeBtn, @NonNull Button dialogOptionTwoBtn,
      @NonNull ImageView dialogPlayBtn, @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.dialogCloseBtn = dialogCloseBtn;
    this.dialogMessage = dialogMessage;
    this.dialogOptionFourBtn = dialogOptionFourBtn;
    this.dialogOptionOneBtn = dialogOptionOneBtn;
    this.dialogOptionThreeBtn = dialogOptionThreeBtn;
    this.dialogOptionTwoBtn = dialogOptionTwoBtn;
    this.dialogPlayBtn = dialogPlayBtn;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the returned root belongs to no view group and
    // the caller must add it somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true, because attaching would
    // make the inflater return the parent instead of the layout root that bind needs; the parent
    // is still passed so the root gets layout params suited to it.
    View root = inflater.inflate(R.layout.dialog_custom, parent, false);
    // Attachment is done by hand instead; parent must be non-null whenever attachToParent is true,
    // since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below; because id
    // is reassigned just before each lookup, it still holds the ID that came back null when the
    // break happens.
    missingId: {
      id = R.id.container_dialog;
      // findChildViewById looks among the descendants of rootView and returns null when none
      // carries the ID, which is what triggers the break.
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

      id = R.id.dialog_option_four_btn;
      Button dialogOptionFourBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogOptionFourBtn == null) {
        break missingId;
      }

      id = R.id.dialog_option_one_btn;
      Button dialogOptionOneBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogOptionOneBtn == null) {
        break missingId;
      }

      id = R.id.dialog_option_three_btn;
      Button dialogOptionThreeBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogOptionThreeBtn == null) {
        break missingId;
      }

      id = R.id.dialog_option_two_btn;
      Button dialogOptionTwoBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogOptionTwoBtn == null) {
        break missingId;
      }

      id = R.id.dialog_play_btn;
      ImageView dialogPlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogPlayBtn == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded, which is why every public field can be marked
      // NonNull.
      return new DialogCustomBinding((RelativeLayout) rootView, containerDialog, dialogBgImg,
          dialogCloseBtn, dialogMessage, dialogOptionFourBtn, dialogOptionOneBtn,
          dialogOptionThreeBtn, dialogOptionTwoBtn, dialogPlayBtn, dialogTitle);
    }
    // Example: if dialog_message is absent but the three views checked before it exist, id equals
    // R.id.dialog_message here and the resource name, of the form package:id/dialog_message, is
    // appended to the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

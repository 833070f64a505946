/*
 * Holds final, typed references to the views of the dialog_picker layout: a spinner, a title, an
 * OK button, a close image, a background image and their container, all under a RelativeLayout
 * root. inflate builds the tree and passes it to bind. bind resolves the six children in a fixed
 * order and either returns the binding or throws naming the first id it could not find. getRoot
 * returns the root for the caller to show.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final ImageView dialogCloseBtn;

  @NonNull
  public final Button pickerDialogOkBtn;

  @NonNull
  public final Spinner pickerDialogSpinner;

  @NonNull
  public final TextView pickerDialogTitle;

  private DialogPickerBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull ImageView dialogCloseBtn, @NonNull Button pickerDialogOkBtn,
      @NonNull Spinner pickerDialogSpinner, @NonNull TextView pickerDialogTitle) {
    this.rootView = rootView;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.dialogCloseBtn = dialogCloseBtn;
    this.pickerDialogOkBtn = pickerDialogOkBtn;
    this.pickerDialogSpinner = pickerDialogSpinner;
    this.pickerDialogTitle = pickerDialogTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no container layout params and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while passing false for attachment lets the inflater derive the root's layout
    // params from parent; adding it happens separately below.
    View root = inflater.inflate(R.layout.dialog_picker, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Any inflated tree can be bound, provided its root is a RelativeLayout and the six ids exist
   * among its children.
   */
  @NonNull
  public static DialogPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so a break leaves it naming the view that was not found.
    // If container_dialog and dialog_bg_img resolve but dialog_close_btn does not, the message
    // names dialog_close_btn and the later lookups never run.
    missingId: {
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

      id = R.id.dialog_close_btn;
      ImageView dialogCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogCloseBtn == null) {
        break missingId;
      }

      id = R.id.picker_dialog_ok_btn;
      Button pickerDialogOkBtn = ViewBindings.findChildViewById(rootView, id);
      if (pickerDialogOkBtn == null) {
        break missingId;
      }

      id = R.id.picker_dialog_spinner;
      // A view found under this id that is not a Spinner fails with ClassCastException here
      // instead of yielding null.
      Spinner pickerDialogSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pickerDialogSpinner == null) {
        break missingId;
      }

      id = R.id.picker_dialog_title;
      TextView pickerDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (pickerDialogTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast assumes the layout root is a
      // RelativeLayout.
      return new DialogPickerBinding((RelativeLayout) rootView, containerDialog, dialogBgImg,
          dialogCloseBtn, pickerDialogOkBtn, pickerDialogSpinner, pickerDialogTitle);
    }
    // Converts the id into its package:id/entry resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

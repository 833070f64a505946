/*
 * Binds the dialog_loading layout to a ProgressBar, two TextViews, an ImageView and a LinearLayout
 * under a RelativeLayout root. Unlike the other dialog bindings shown here, it has no close button
 * field, and bind checks only these five ids. Both inflate methods finish in bind, which builds
 * the binding once all views are found, or throws naming the first missing id.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogLoadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final TextView messageTxt;

  /**
   * Looked up by the id progress_bar_dialog, which is distinct from the progress_bar id bound by
   * the leaderboard dialog.
   */
  @NonNull
  public final ProgressBar progressBarDialog;

  @NonNull
  public final TextView titleTxt;

  private DialogLoadingBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull TextView messageTxt, @NonNull ProgressBar progressBarDialog,
      @NonNull TextView titleTxt) {
    this.rootView = rootView;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.messageTxt = messageTxt;
    this.progressBarDialog = progressBarDialog;
    this.titleTxt = titleTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is handled by addView below, so bind gets the layout root. parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoadingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookups start at container_dialog. id keeps the last value assigned, so a break leaves
    // the failing id for the message below.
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

      id = R.id.message_txt;
      TextView messageTxt = ViewBindings.findChildViewById(rootView, id);
      if (messageTxt == null) {
        break missingId;
      }

      id = R.id.progress_bar_dialog;
      ProgressBar progressBarDialog = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDialog == null) {
        break missingId;
      }

      id = R.id.title_txt;
      TextView titleTxt = ViewBindings.findChildViewById(rootView, id);
      if (titleTxt == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout.
      return new DialogLoadingBinding((RelativeLayout) rootView, containerDialog, dialogBgImg,
          messageTxt, progressBarDialog, titleTxt);
    }
    // getResourceName gives the id in package:type/entry form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

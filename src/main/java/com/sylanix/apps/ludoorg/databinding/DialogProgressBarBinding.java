/*
 * Holds final, typed references to the views of the dialog_progress_bar layout, under a
 * RelativeLayout root. Those views are a ProgressBar, four TextViews for the title, message, count
 * and percentage, a background image and a container. Either inflate overload creates the tree and
 * passes it to bind. bind resolves the seven children in a fixed order, throwing at the first
 * missing id or building the binding through the private constructor. getRoot exposes the root for
 * display, while callers reach the text and progress views through the public fields.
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

public final class DialogProgressBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final TextView countTextView;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final TextView messageTxt;

  @NonNull
  public final TextView percTextView;

  @NonNull
  public final ProgressBar progressBarDialog;

  @NonNull
  public final TextView titleTxt;

  /**
   * Private, so bind is the only way in, and it calls this only once all seven views are found.
   */
  private DialogProgressBarBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout containerDialog, @NonNull TextView countTextView,
      @NonNull ImageView dialogBgImg, @NonNull TextView messageTxt,
      @NonNull TextView percTextView, @NonNull ProgressBar progressBarDialog,
      @NonNull TextView titleTxt) {
    this.rootView = rootView;
    this.containerDialog = containerDialog;
    this.countTextView = countTextView;
    this.dialogBgImg = dialogBgImg;
    this.messageTxt = messageTxt;
    this.percTextView = percTextView;
    this.progressBarDialog = progressBarDialog;
    this.titleTxt = titleTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no container layout params and is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachment off lets the inflater take layout params from parent without
    // adding the view yet.
    View root = inflater.inflate(R.layout.dialog_progress_bar, parent, false);
    // Requires a non-null parent when true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root of a class other than RelativeLayout makes the constructor call below throw
   * ClassCastException, even when all seven ids are present.
   */
  @NonNull
  public static DialogProgressBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Before each lookup, id is set to the id being searched, so breaking out leaves id pointing
    // at the failed one. For a layout lacking perc_text_view, container_dialog, count_text_view,
    // dialog_bg_img and message_txt resolve first. The block then breaks with id equal to
    // R.id.perc_text_view.
    missingId: {
      id = R.id.container_dialog;
      LinearLayout containerDialog = ViewBindings.findChildViewById(rootView, id);
      if (containerDialog == null) {
        break missingId;
      }

      id = R.id.count_text_view;
      TextView countTextView = ViewBindings.findChildViewById(rootView, id);
      if (countTextView == null) {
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

      id = R.id.perc_text_view;
      TextView percTextView = ViewBindings.findChildViewById(rootView, id);
      if (percTextView == null) {
        break missingId;
      }

      id = R.id.progress_bar_dialog;
      // A view under this id that is not a ProgressBar throws ClassCastException on this
      // assignment rather than giving null.
      ProgressBar progressBarDialog = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDialog == null) {
        break missingId;
      }

      id = R.id.title_txt;
      TextView titleTxt = ViewBindings.findChildViewById(rootView, id);
      if (titleTxt == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed.
      return new DialogProgressBarBinding((RelativeLayout) rootView, containerDialog,
          countTextView, dialogBgImg, messageTxt, percTextView, progressBarDialog, titleTxt);
    }
    // Names the missing view in package:id/entry form instead of reporting the bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_leaderboard layout to a RecyclerView, a ProgressBar, a title TextView, two
 * ImageViews and a LinearLayout, all held under a RelativeLayout root. Either inflate method
 * passes through bind, which checks the six ids in order and throws with the name of the first one
 * absent. Only getRoot exposes the root; the child views are public final fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogLeaderboardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  /**
   * Bound as the androidx RecyclerView. The layout element must be that class or a subclass, or
   * the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final RecyclerView leaderboardRv;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView txtTitle;

  private DialogLeaderboardBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull RecyclerView leaderboardRv, @NonNull ProgressBar progressBar,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.leaderboardRv = leaderboardRv;
    this.progressBar = progressBar;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLeaderboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLeaderboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Attaching happens below with addView, and
    // attachToParent being true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_leaderboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLeaderboardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If leaderboard_rv and progress_bar are both missing, the break at leaderboard_rv comes first
    // and leaves id set to it, so that is the id reported.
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

      id = R.id.leaderboard_rv;
      RecyclerView leaderboardRv = ViewBindings.findChildViewById(rootView, id);
      if (leaderboardRv == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The cast needs a RelativeLayout root, which matches the return type of getRoot.
      return new DialogLeaderboardBinding((RelativeLayout) rootView, closeBtn, containerDialog,
          dialogBgImg, leaderboardRv, progressBar, txtTitle);
    }
    // A missing view surfaces as a NullPointerException whose message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds final, typed references to the views of the dialog_network_connect layout, so callers can
 * reach them without their own lookups. Either inflate overload builds the view tree and passes
 * its root to bind. bind looks up each of the thirteen required children by id, in a fixed order.
 * At the first one it cannot find, it throws an exception naming that id; otherwise it builds the
 * binding through the private constructor. All references are set once, so a binding always
 * describes the single tree it was bound to, and getRoot hands that tree's RelativeLayout root to
 * the caller.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class DialogNetworkConnectBinding implements ViewBinding {
  /**
   * Kept private and typed as RelativeLayout because bind casts the layout root to that class;
   * callers reach it only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout btAcceptGreenPanel;

  @NonNull
  public final TextView btAcceptMessage;

  @NonNull
  public final ProgressBar btAcceptProgress;

  @NonNull
  public final LinearLayout btAcceptRedPanel;

  @NonNull
  public final ImageView btAcceptSelfColor;

  @NonNull
  public final TextView btAcceptTitle;

  @NonNull
  public final TextView btHostPlayerText;

  @NonNull
  public final LinearLayout btOppoPanel;

  @NonNull
  public final ImageView btRedCoin;

  @NonNull
  public final TextView btSelfPlayerText;

  @NonNull
  public final Button cancelBtn;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  private DialogNetworkConnectBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout btAcceptGreenPanel, @NonNull TextView btAcceptMessage,
      @NonNull ProgressBar btAcceptProgress, @NonNull LinearLayout btAcceptRedPanel,
      @NonNull ImageView btAcceptSelfColor, @NonNull TextView btAcceptTitle,
      @NonNull TextView btHostPlayerText, @NonNull LinearLayout btOppoPanel,
      @NonNull ImageView btRedCoin, @NonNull TextView btSelfPlayerText, @NonNull Button cancelBtn,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg) {
    this.rootView = rootView;
    this.btAcceptGreenPanel = btAcceptGreenPanel;
    this.btAcceptMessage = btAcceptMessage;
    this.btAcceptProgress = btAcceptProgress;
    this.btAcceptRedPanel = btAcceptRedPanel;
    this.btAcceptSelfColor = btAcceptSelfColor;
    this.btAcceptTitle = btAcceptTitle;
    this.btHostPlayerText = btHostPlayerText;
    this.btOppoPanel = btOppoPanel;
    this.btRedCoin = btRedCoin;
    this.btSelfPlayerText = btSelfPlayerText;
    this.cancelBtn = cancelBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNetworkConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNetworkConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // parent, while leaving the attachment itself to the step below.
    View root = inflater.inflate(R.layout.dialog_network_connect, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree inflated elsewhere, as long as its root is a RelativeLayout and all thirteen
   * ids exist beneath it; a root of another class fails with ClassCastException at the constructor
   * call.
   */
  @NonNull
  public static DialogNetworkConnectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id it is about to search for before calling findChildViewById, so
    // breaking out of this block leaves id naming the view that failed. For example, if
    // bt_accept_green_panel resolves but bt_accept_message does not, id still holds
    // R.id.bt_accept_message when control reaches the throw, and no later lookup runs.
    missingId: {
      id = R.id.bt_accept_green_panel;
      // findChildViewById searches the children of rootView, not rootView itself, and gives null
      // when no view has the id; a view found with the id but of another class fails with
      // ClassCastException on this assignment.
      LinearLayout btAcceptGreenPanel = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptGreenPanel == null) {
        break missingId;
      }

      id = R.id.bt_accept_message;
      TextView btAcceptMessage = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptMessage == null) {
        break missingId;
      }

      id = R.id.bt_accept_progress;
      ProgressBar btAcceptProgress = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptProgress == null) {
        break missingId;
      }

      id = R.id.bt_accept_red_panel;
      LinearLayout btAcceptRedPanel = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptRedPanel == null) {
        break missingId;
      }

      id = R.id.bt_accept_self_color;
      ImageView btAcceptSelfColor = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptSelfColor == null) {
        break missingId;
      }

      id = R.id.bt_accept_title;
      TextView btAcceptTitle = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptTitle == null) {
        break missingId;
      }

      id = R.id.bt_host_player_text;
      TextView btHostPlayerText = ViewBindings.findChildViewById(rootView, id);
      if (btHostPlayerText == null) {
        break missingId;
      }

      id = R.id.bt_oppo_panel;
      LinearLayout btOppoPanel = ViewBindings.findChildViewById(rootView, id);
      if (btOppoPanel == null) {
        break missingId;
      }

      id = R.id.bt_red_coin;
      ImageView btRedCoin = ViewBindings.findChildViewById(rootView, id);
      if (btRedCoin == null) {
        break missingId;
      }

      id = R.id.bt_self_player_text;
      TextView btSelfPlayerText = ViewBindings.findChildViewById(rootView, id);
      if (btSelfPlayerText == null) {
        break missingId;
      }

      id = R.id.cancel_btn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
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

      // Reached only when all thirteen lookups returned a view.
      return new DialogNetworkConnectBinding((RelativeLayout) rootView, btAcceptGreenPanel,
          btAcceptMessage, btAcceptProgress, btAcceptRedPanel, btAcceptSelfColor, btAcceptTitle,
          btHostPlayerText, btOppoPanel, btRedCoin, btSelfPlayerText, cancelBtn, containerDialog,
          dialogBgImg);
    }
    // Turns the numeric id into its resource name, in the form package:id/entry, so the message
    // names the missing view instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends binding with an exception rather than leaving a field null, which keeps
    // the @NonNull promise on every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_emoji layout: a title, an instruction text, close and send images, a background
 * image and a container, plus fields numbered 1 to 3, with a layout, a name text and a coin image
 * for each number. The inflate overloads create the view tree and hand it to bind. bind looks up
 * all fifteen child views in turn and constructs the binding only when none is missing. The
 * constructor then fixes every reference in a final field, and getRoot returns the layout root.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogEmojiBinding implements ViewBinding {
  /**
   * Private and returned by getRoot typed as RelativeLayout, matching the cast bind applies to the
   * root.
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
  public final ImageView dialogSendBtn;

  @NonNull
  public final TextView dialogTitle;

  /**
   * The three coin images, like the numbered player layouts and name texts below, are separate
   * fields rather than an array, so code that works through the numbers 1 to 3 has to pick each
   * field by hand.
   */
  @NonNull
  public final ImageView imgCoin1;

  @NonNull
  public final ImageView imgCoin2;

  @NonNull
  public final ImageView imgCoin3;

  @NonNull
  public final TextView insEmojiTxt;

  @NonNull
  public final LinearLayout player1Layout;

  @NonNull
  public final LinearLayout player2Layout;

  @NonNull
  public final LinearLayout player3Layout;

  @NonNull
  public final TextView playerName1Txt;

  @NonNull
  public final TextView playerName2Txt;

  @NonNull
  public final TextView playerName3Txt;

  /**
   * Private so that the only way to get an instance is through bind, which has already checked
   * that none of the fifteen arguments is null.
   */
  private DialogEmojiBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull ImageView dialogCloseBtn, @NonNull ImageView dialogSendBtn,
      @NonNull TextView dialogTitle, @NonNull ImageView imgCoin1, @NonNull ImageView imgCoin2,
      @NonNull ImageView imgCoin3, @NonNull TextView insEmojiTxt, @NonNull LinearLayout player1Layout,
      @NonNull LinearLayout player2Layout, @NonNull LinearLayout player3Layout,
      @NonNull TextView playerName1Txt, @NonNull TextView playerName2Txt,
      @NonNull TextView playerName3Txt) {
    this.rootView = rootView;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.dialogCloseBtn = dialogCloseBtn;
    this.dialogSendBtn = dialogSendBtn;
    this.dialogTitle = dialogTitle;
    this.imgCoin1 = imgCoin1;
    this.imgCoin2 = imgCoin2;
    this.imgCoin3 = imgCoin3;
    this.insEmojiTxt = insEmojiTxt;
    this.player1Layout = player1Layout;
    this.player2Layout = player2Layout;
    this.player3Layout = player3Layout;
    this.playerName1Txt = playerName1Txt;
    this.playerName2Txt = playerName2Txt;
    this.playerName3Txt = playerName3Txt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the root comes back detached and the caller is responsible for
    // adding it to a view or window.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout root itself; a supplied
    // parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.dialog_emoji, parent, false);
    // When attaching, the root is added as the last child of parent; parent must be non-null in
    // this case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEmojiBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order the fields are declared, and the first null ends the block, so when
    // several views are missing only the first in this order is reported.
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

      id = R.id.dialog_send_btn;
      ImageView dialogSendBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogSendBtn == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // Example of that order: if img_coin2 and player3_layout are both missing, the lookup for
      // img_coin2 breaks first, so the exception names img_coin2 and player3_layout is never
      // checked.
      id = R.id.img_coin1;
      ImageView imgCoin1 = ViewBindings.findChildViewById(rootView, id);
      if (imgCoin1 == null) {
        break missingId;
      }

      id = R.id.img_coin2;
      ImageView imgCoin2 = ViewBindings.findChildViewById(rootView, id);
      if (imgCoin2 == null) {
        break missingId;
      }

      id = R.id.img_coin3;
      ImageView imgCoin3 = ViewBindings.findChildViewById(rootView, id);
      if (imgCoin3 == null) {
        break missingId;
      }

      id = R.id.ins_emoji_txt;
      TextView insEmojiTxt = ViewBindings.findChildViewById(rootView, id);
      if (insEmojiTxt == null) {
        break missingId;
      }

      id = R.id.player1_layout;
      LinearLayout player1Layout = ViewBindings.findChildViewById(rootView, id);
      if (player1Layout == null) {
        break missingId;
      }

      id = R.id.player2_layout;
      LinearLayout player2Layout = ViewBindings.findChildViewById(rootView, id);
      if (player2Layout == null) {
        break missingId;
      }

      id = R.id.player3_layout;
      LinearLayout player3Layout = ViewBindings.findChildViewById(rootView, id);
      if (player3Layout == null) {
        break missingId;
      }

      id = R.id.player_name1_txt;
      TextView playerName1Txt = ViewBindings.findChildViewById(rootView, id);
      if (playerName1Txt == null) {
        break missingId;
      }

      id = R.id.player_name2_txt;
      TextView playerName2Txt = ViewBindings.findChildViewById(rootView, id);
      if (playerName2Txt == null) {
        break missingId;
      }

      id = R.id.player_name3_txt;
      TextView playerName3Txt = ViewBindings.findChildViewById(rootView, id);
      if (playerName3Txt == null) {
        break missingId;
      }

      // Runs only after all fifteen lookups returned views; the RelativeLayout cast can still
      // throw if the root is of another class.
      return new DialogEmojiBinding((RelativeLayout) rootView, containerDialog, dialogBgImg,
          dialogCloseBtn, dialogSendBtn, dialogTitle, imgCoin1, imgCoin2, imgCoin3, insEmojiTxt,
          player1Layout, player2Layout, player3Layout, playerName1Txt, playerName2Txt,
          playerName3Txt);
    }
    // getResourceName turns the numeric ID into a package:id/name string for the message, and it
    // is called only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

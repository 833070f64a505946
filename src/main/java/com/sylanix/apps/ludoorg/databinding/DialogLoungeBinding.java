/*
 * Holds typed references to the views of the dialog_lounge layout: a RelativeLayout root, the
 * dialog frame views (share and close images, container, background image, two buttons, counter,
 * message and title texts) and four player groups. Callers get an instance either by calling
 * inflate, which inflates the layout and then hands the new view to bind, or by calling bind on a
 * view they already inflated. bind looks up every child id in a fixed order and stops at the first
 * one it cannot find. If all are found, it passes them to the private constructor; otherwise it
 * throws an exception naming the missing id. Every field is final and set once, so a binding keeps
 * pointing at the view tree it was built from.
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

public final class DialogLoungeBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object passed to bind, cast to RelativeLayout there.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnShare;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final Button loungeBtnOne;

  @NonNull
  public final Button loungeBtnTwo;

  @NonNull
  public final TextView loungeCounterText;

  @NonNull
  public final TextView loungeMessageTxt;

  /**
   * The four loungePlayer containers come from the ids lounge_player1 through lounge_player4. The
   * player1 to player4 fields below are found by separate ids of their own, not by searching
   * inside these containers.
   */
  @NonNull
  public final LinearLayout loungePlayer1;

  @NonNull
  public final LinearLayout loungePlayer2;

  @NonNull
  public final LinearLayout loungePlayer3;

  @NonNull
  public final LinearLayout loungePlayer4;

  @NonNull
  public final TextView loungeTitleTxt;

  /**
   * Each player number has the same six lookups (avatar, flag, name, profile, status image, status
   * text), and bind runs them in that order for each player.
   */
  @NonNull
  public final ImageView player1AvatarImg;

  @NonNull
  public final ImageView player1FlagImg;

  @NonNull
  public final TextView player1NameTxt;

  @NonNull
  public final ImageView player1ProfileImg;

  @NonNull
  public final ImageView player1StatusImg;

  @NonNull
  public final TextView player1StatusTxt;

  @NonNull
  public final ImageView player2AvatarImg;

  @NonNull
  public final ImageView player2FlagImg;

  @NonNull
  public final TextView player2NameTxt;

  @NonNull
  public final ImageView player2ProfileImg;

  @NonNull
  public final ImageView player2StatusImg;

  @NonNull
  public final TextView player2StatusTxt;

  @NonNull
  public final ImageView player3AvatarImg;

  @NonNull
  public final ImageView player3FlagImg;

  @NonNull
  public final TextView player3NameTxt;

  @NonNull
  public final ImageView player3ProfileImg;

  @NonNull
  public final ImageView player3StatusImg;

  @NonNull
  public final TextView player3StatusTxt;

  @NonNull
  public final ImageView player4AvatarImg;

  @NonNull
  public final ImageView player4FlagImg;

  @NonNull
  public final TextView player4NameTxt;

  @NonNull
  public final ImageView player4ProfileImg;

  @NonNull
  public final ImageView player4StatusImg;

  @NonNull
  public final TextView player4StatusTxt;

  /**
   * Private, so bind is the only way to build an instance, and bind calls it only after every
   * lookup has returned non-null. Many neighbouring parameters share a type, such as the runs of
   * ImageView. If the order here and the order of arguments in bind go out of step, the code still
   * compiles but assigns views to the wrong fields.
   */
  private DialogLoungeBinding(@NonNull RelativeLayout rootView, @NonNull ImageView btnShare,
      @NonNull ImageView closeBtn, @NonNull LinearLayout containerDialog,
      @NonNull ImageView dialogBgImg, @NonNull Button loungeBtnOne, @NonNull Button loungeBtnTwo,
      @NonNull TextView loungeCounterText, @NonNull TextView loungeMessageTxt,
      @NonNull LinearLayout loungePlayer1, @NonNull LinearLayout loungePlayer2,
      @NonNull LinearLayout loungePlayer3, @NonNull LinearLayout loungePlayer4,
      @NonNull TextView loungeTitleTxt, @NonNull ImageView player1AvatarImg,
      @NonNull ImageView player1FlagImg, @NonNull TextView player1NameTxt,
      @NonNull ImageView player1ProfileImg, @NonNull ImageView player1StatusImg,
      @NonNull TextView player1StatusTxt, @NonNull ImageView player2AvatarImg,
      @NonNull ImageView player2FlagImg, @NonNull TextView player2NameTxt,
      @NonNull ImageView player2ProfileImg, @NonNull ImageView player2StatusImg,
      @NonNull TextView player2StatusTxt, @NonNull ImageView player3AvatarImg,
      @NonNull ImageView player3FlagImg, @NonNull TextView player3NameTxt,
      @NonNull ImageView player3ProfileImg, @NonNull ImageView player3StatusImg,
      @NonNull TextView player3StatusTxt, @NonNull ImageView player4AvatarImg,
      @NonNull ImageView player4FlagImg, @NonNull TextView player4NameTxt,
      @NonNull ImageView player4ProfileImg, @NonNull ImageView player4StatusImg,
      @NonNull TextView player4StatusTxt) {
    this.rootView = rootView;
    this.btnShare = btnShare;
    this.closeBtn = closeBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.loungeBtnOne = loungeBtnOne;
    this.loungeBtnTwo = loungeBtnTwo;
    this.loungeCounterText = loungeCounterText;
    this.loungeMessageTxt = loungeMessageTxt;
    this.loungePlayer1 = loungePlayer1;
    this.loungePlayer2 = loungePlayer2;
    this.loungePlayer3 = loungePlayer3;
    this.loungePlayer4 = loungePlayer4;
    this.loungeTitleTxt = loungeTitleTxt;
    this.player1AvatarImg = player1AvatarImg;
    this.player1FlagImg = player1FlagImg;
    this.player1NameTxt = player1NameTxt;
    this.player1ProfileImg = player1ProfileImg;
    this.player1StatusImg = player1StatusImg;
    this.player1StatusTxt = player1StatusTxt;
    this.player2AvatarImg = player2AvatarImg;
    this.player2FlagImg = player2FlagImg;
    this.player2NameTxt = player2NameTxt;
    this.player2ProfileImg = player2ProfileImg;
    this.player2StatusImg = player2StatusImg;
    this.player2StatusTxt = player2StatusTxt;
    this.player3AvatarImg = player3AvatarImg;
    this.player3FlagImg = player3FlagImg;
    this.player3NameTxt = player3NameTxt;
    this.player3ProfileImg = player3ProfileImg;
    this.player3StatusImg = player3StatusImg;
    this.player3StatusTxt = player3StatusTxt;
    this.player4AvatarImg = player4AvatarImg;
    this.player4FlagImg = player4FlagImg;
    this.player4NameTxt = player4NameTxt;
    this.player4ProfileImg = player4ProfileImg;
    this.player4StatusImg = player4StatusImg;
    this.player4StatusTxt = player4StatusTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoungeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoungeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. The parent is still passed, so its layout params
    // can be applied to the new root, and the method adds the view itself below. This way root is
    // the inflated view and never the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.dialog_lounge, parent, false);
    // Precondition: parent must be non-null whenever attachToParent is true, since addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoungeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception below.
    int id;
    // Each break leaves this labelled block, skips the return at its end, and falls through to the
    // throw with id still holding the id that failed. For example, if btn_share is found but
    // close_btn is not, id equals R.id.close_btn when the block exits.
    missingId: {
      id = R.id.btn_share;
      ImageView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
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

      id = R.id.lounge_btn_one;
      Button loungeBtnOne = ViewBindings.findChildViewById(rootView, id);
      if (loungeBtnOne == null) {
        break missingId;
      }

      id = R.id.lounge_btn_two;
      Button loungeBtnTwo = ViewBindings.findChildViewById(rootView, id);
      if (loungeBtnTwo == null) {
        break missingId;
      }

      id = R.id.lounge_counter_text;
      TextView loungeCounterText = ViewBindings.findChildViewById(rootView, id);
      if (loungeCounterText == null) {
        break missingId;
      }

      id = R.id.lounge_message_txt;
      TextView loungeMessageTxt = ViewBindings.findChildViewById(rootView, id);
      if (loungeMessageTxt == null) {
        break missingId;
      }

      // When several views are missing, only the first in this lookup order is reported.
      // Reordering these blocks changes which id shows up in the exception, but not whether one is
      // thrown.
      id = R.id.lounge_player1;
      LinearLayout loungePlayer1 = ViewBindings.findChildViewById(rootView, id);
      if (loungePlayer1 == null) {
        break missingId;
      }

      id = R.id.lounge_player2;
      LinearLayout loungePlayer2 = ViewBindings.findChildViewById(rootView, id);
      if (loungePlayer2 == null) {
        break missingId;
      }

      id = R.id.lounge_player3;
      LinearLayout loungePlayer3 = ViewBindings.findChildViewById(rootView, id);
      if (loungePlayer3 == null) {
        break missingId;
      }

      id = R.id.lounge_player4;
      LinearLayout loungePlayer4 = ViewBindings.findChildViewById(rootView, id);
      if (loungePlayer4 == null) {
        break missingId;
      }

      id = R.id.lounge_title_txt;
      TextView loungeTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (loungeTitleTxt == null) {
        break missingId;
      }

      // The player groups are checked in player order 1 to 4, so a layout missing all of player 3
      // and 4 reports player3_avatar_img.
      id = R.id.player1_avatar_img;
      ImageView player1AvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (player1AvatarImg == null) {
        break missingId;
      }

      id = R.id.player1_flag_img;
      ImageView player1FlagImg = ViewBindings.findChildViewById(rootView, id);
      if (player1FlagImg == null) {
        break missingId;
      }

      id = R.id.player1_name_txt;
      TextView player1NameTxt = ViewBindings.findChildViewById(rootView, id);
      if (player1NameTxt == null) {
        break missingId;
      }

      id = R.id.player1_profile_img;
      ImageView player1ProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (player1ProfileImg == null) {
        break missingId;
      }

      id = R.id.player1_status_img;
      ImageView player1StatusImg = ViewBindings.findChildViewById(rootView, id);
      if (player1StatusImg == null) {
        break missingId;
      }

      id = R.id.player1_status_txt;
      TextView player1StatusTxt = ViewBindings.findChildViewById(rootView, id);
      if (player1StatusTxt == null) {
        break missingId;
      }

      id = R.id.player2_avatar_img;
      ImageView player2AvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (player2AvatarImg == null) {
        break missingId;
      }

      id = R.id.player2_flag_img;
      ImageView player2FlagImg = ViewBindings.findChildViewById(rootView, id);
      if (player2FlagImg == null) {
        break missingId;
      }

      id = R.id.player2_name_txt;
      TextView player2NameTxt = ViewBindings.findChildViewById(rootView, id);
      if (player2NameTxt == null) {
        break missingId;
      }

      id = R.id.player2_profile_img;
      ImageView player2ProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (player2ProfileImg == null) {
        break missingId;
      }

      id = R.id.player2_status_img;
      ImageView player2StatusImg = ViewBindings.findChildViewById(rootView, id);
      if (player2StatusImg == null) {
        break missingId;
      }

      id = R.id.player2_status_txt;
      TextView player2StatusTxt = ViewBindings.findChildViewById(rootView, id);
      if (player2StatusTxt == null) {
        break missingId;
      }

      id = R.id.player3_avatar_img;
      ImageView player3AvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (player3AvatarImg == null) {
        break missingId;
      }

      id = R.id.player3_flag_img;
      ImageView player3FlagImg = ViewBindings.findChildViewById(rootView, id);
      if (player3FlagImg == null) {
        break missingId;
      }

      id = R.id.player3_name_txt;
      TextView player3NameTxt = ViewBindings.findChildViewById(rootView, id);
      if (player3NameTxt == null) {
        break missingId;
      }

      id = R.id.player3_profile_img;
      ImageView player3ProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (player3ProfileImg == null) {
        break missingId;
      }

      id = R.id.player3_status_img;
      ImageView player3StatusImg = ViewBindings.findChildViewById(rootView, id);
      if (player3StatusImg == null) {
        break missingId;
      }

      id = R.id.player3_status_txt;
      TextView player3StatusTxt = ViewBindings.findChildViewById(rootView, id);
      if (player3StatusTxt == null) {
        break missingId;
      }

      id = R.id.player4_avatar_img;
      ImageView player4AvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (player4AvatarImg == null) {
        break missingId;
      }

      id = R.id.player4_flag_img;
      ImageView player4FlagImg = ViewBindings.findChildViewById(rootView, id);
      if (player4FlagImg == null) {
        break missingId;
      }

      id = R.id.player4_name_txt;
      TextView player4NameTxt = ViewBindings.findChildViewById(rootView, id);
      if (player4NameTxt == null) {
        break missingId;
      }

      id = R.id.player4_profile_img;
      ImageView player4ProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (player4ProfileImg == null) {
        break missingId;
      }

      id = R.id.player4_status_img;
      ImageView player4StatusImg = ViewBindings.findChildViewById(rootView, id);
      if (player4StatusImg == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return means all lookups succeeded, so no field can
      // be null.
      id = R.id.player4_status_txt;
      TextView player4StatusTxt = ViewBindings.findChildViewById(rootView, id);
      if (player4StatusTxt == null) {
        break missingId;
      }

      // The cast runs only after all lookups have passed. A view whose type is not RelativeLayout
      // then throws ClassCastException here instead of the missing-view exception.
      return new DialogLoungeBinding((RelativeLayout) rootView, btnShare, closeBtn, containerDialog,
          dialogBgImg, loungeBtnOne, loungeBtnTwo, loungeCounterText, loungeMessageTxt,
          loungePlayer1, loungePlayer2, loungePlayer3, loungePlayer4, loungeTitleTxt,
          player1AvatarImg, player1FlagImg, player1NameTxt, player1ProfileImg, player1StatusImg,
          player1StatusTxt, player2AvatarImg, player2FlagImg, player2NameTxt, player2ProfileImg,
          player2StatusImg, player2StatusTxt, player3AvatarImg, player3FlagImg, player3NameTxt,
          player3ProfileImg, player3StatusImg, player3StatusTxt, player4AvatarImg, player4FlagImg,
          player4NameTxt, player4ProfileImg, player4StatusImg, player4StatusTxt);
    }
    // The local variable missingId shares its name with the block label, which Java allows because
    // labels live in a separate namespace. getResourceName returns the full package:type/entry
    // form, for example ending in ":id/close_btn".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a binding with some fields left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

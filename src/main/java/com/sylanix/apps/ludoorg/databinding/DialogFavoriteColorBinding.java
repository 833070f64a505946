/*
 * Binds the favourite-colour dialog layout, R.layout.dialog_favorite_color, to typed final fields:
 * four colour radio buttons, their radio group, set and cancel buttons, a close image, and the
 * dialog's text and background views. The inflate overloads inflate the layout and hand its root
 * to bind. bind finds each required view by id and either returns a complete binding or throws a
 * NullPointerException naming the first id it could not find.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

/**
 * All fields are final and non-null once constructed, since the private constructor is reached
 * only after bind finds every view.
 */
public final class DialogFavoriteColorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioButton blueRadioBtn;

  @NonNull
  public final Button cancelBtn;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final RadioGroup colorRadioGroup;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final RadioButton greenRadioBtn;

  @NonNull
  public final TextView messageTxt;

  @NonNull
  public final RadioButton redRadioBtn;

  @NonNull
  public final Button setBtn;

  /**
   * The id behind this title field is txt_popup_joinroom_title, and bind looks it up by that exact
   * name.
   */
  @NonNull
  public final TextView txtPopupJoinroomTitle;

  @NonNull
  public final RadioButton yellowRadioBtn;

  private DialogFavoriteColorBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioButton blueRadioBtn, @NonNull Button cancelBtn, @NonNull ImageView closeBtn,
      @NonNull RadioGroup colorRadioGroup, @NonNull LinearLayout containerDialog,
      @NonNull ImageView dialogBgImg, @NonNull RadioButton greenRadioBtn,
      @NonNull TextView messageTxt, @NonNull RadioButton redRadioBtn, @NonNull Button setBtn,
      @NonNull TextView txtPopupJoinroomTitle, @NonNull RadioButton yellowRadioBtn) {
    this.rootView = rootView;
    this.blueRadioBtn = blueRadioBtn;
    this.cancelBtn = cancelBtn;
    this.closeBtn = closeBtn;
    this.colorRadioGroup = colorRadioGroup;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.greenRadioBtn = greenRadioBtn;
    this.messageTxt = messageTxt;
    this.redRadioBtn = redRadioBtn;
    this.setBtn = setBtn;
    this.txtPopupJoinroomTitle = txtPopupJoinroomTitle;
    this.yellowRadioBtn = yellowRadioBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFavoriteColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFavoriteColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot keeps root as the layout's own root; attaching, when asked,
    // is done by addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_favorite_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFavoriteColorBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.blue_radio_btn;
      // Each radio button is searched for from rootView, not from colorRadioGroup, so bind does
      // not check that the buttons sit inside that group.
      RadioButton blueRadioBtn = ViewBindings.findChildViewById(rootView, id);
      if (blueRadioBtn == null) {
        break missingId;
      }

      id = R.id.cancel_btn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.color_radio_group;
      // A view with this id that is not a RadioGroup fails with a ClassCastException on assignment
      // instead of taking the missing-view path.
      RadioGroup colorRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (colorRadioGroup == null) {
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

      id = R.id.green_radio_btn;
      RadioButton greenRadioBtn = ViewBindings.findChildViewById(rootView, id);
      if (greenRadioBtn == null) {
        break missingId;
      }

      id = R.id.message_txt;
      TextView messageTxt = ViewBindings.findChildViewById(rootView, id);
      if (messageTxt == null) {
        break missingId;
      }

      id = R.id.red_radio_btn;
      RadioButton redRadioBtn = ViewBindings.findChildViewById(rootView, id);
      if (redRadioBtn == null) {
        break missingId;
      }

      id = R.id.set_btn;
      Button setBtn = ViewBindings.findChildViewById(rootView, id);
      if (setBtn == null) {
        break missingId;
      }

      id = R.id.txt_popup_joinroom_title;
      TextView txtPopupJoinroomTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPopupJoinroomTitle == null) {
        break missingId;
      }

      id = R.id.yellow_radio_btn;
      RadioButton yellowRadioBtn = ViewBindings.findChildViewById(rootView, id);
      if (yellowRadioBtn == null) {
        break missingId;
      }

      // Casting the root requires the view passed in to be a RelativeLayout; any other root type
      // throws a ClassCastException here.
      return new DialogFavoriteColorBinding((RelativeLayout) rootView, blueRadioBtn, cancelBtn,
          closeBtn, colorRadioGroup, containerDialog, dialogBgImg, greenRadioBtn, messageTxt,
          redRadioBtn, setBtn, txtPopupJoinroomTitle, yellowRadioBtn);
    }
    // Only a break reaches this line, so id is the first unfound view. For instance, with every
    // view present except set_btn, id is R.id.set_btn and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

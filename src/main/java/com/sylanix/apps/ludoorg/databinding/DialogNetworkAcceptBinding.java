/*
 * Holds typed references to the views of the dialog_network_accept layout, including three
 * SliderButton controls from the app's own view package. The inflate methods inflate the layout
 * and then pass the new root to bind; bind can also be called directly on an already inflated
 * tree. bind checks 33 required children one by one and stops at the first missing id. It
 * constructs the binding only after all of them are found, casting the root to RelativeLayout. The
 * fields never change after construction, so a caller can keep the binding and read any field at
 * any time.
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
import com.sylanix.apps.ludoorg.view.SliderButton;

/**
 * The public fields fall into groups: four colored panels named blue, green, red and yellow; coin
 * images and player texts for blue, red and yellow; a self player text; six magic buttons inside a
 * group layout; and three sliders, each with a title text. A fourth title text belongs to the
 * magic group.
 */
public final class DialogNetworkAcceptBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, so callers see the root as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout btAcceptBluePanel;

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
  public final LinearLayout btAcceptYellowPanel;

  @NonNull
  public final ImageView btBlueCoin;

  @NonNull
  public final TextView btBluePlayerText;

  @NonNull
  public final LinearLayout btOppoPanel;

  @NonNull
  public final ImageView btRedCoin;

  @NonNull
  public final TextView btRedPlayerText;

  @NonNull
  public final TextView btSelfPlayerText;

  @NonNull
  public final ImageView btYellowCoin;

  @NonNull
  public final TextView btYellowPlayerText;

  @NonNull
  public final Button btnMagicFive;

  @NonNull
  public final Button btnMagicFour;

  @NonNull
  public final Button btnMagicOne;

  @NonNull
  public final Button btnMagicSix;

  @NonNull
  public final Button btnMagicThree;

  @NonNull
  public final Button btnMagicTwo;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final ImageView dialogCloseBtn;

  @NonNull
  public final LinearLayout groupMagic;

  @NonNull
  public final SliderButton sliderBarriers;

  @NonNull
  public final SliderButton sliderEnterHouse;

  @NonNull
  public final SliderButton sliderStarCells;

  @NonNull
  public final TextView txtTitleEnterHouse;

  @NonNull
  public final TextView txtTitleMagicNo;

  @NonNull
  public final TextView txtTitleStarCells;

  @NonNull
  public final TextView txtTitlesBarriers;

  /**
   * Private, with 34 parameters matching the root plus every field, so only bind creates
   * instances, and only with references it has already checked.
   */
  private DialogNetworkAcceptBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout btAcceptBluePanel, @NonNull LinearLayout btAcceptGreenPanel,
      @NonNull TextView btAcceptMessage, @NonNull ProgressBar btAcceptProgress,
      @NonNull LinearLayout btAcceptRedPanel, @NonNull ImageView btAcceptSelfColor,
      @NonNull TextView btAcceptTitle, @NonNull LinearLayout btAcceptYellowPanel,
      @NonNull ImageView btBlueCoin, @NonNull TextView btBluePlayerText,
      @NonNull LinearLayout btOppoPanel, @NonNull ImageView btRedCoin,
      @NonNull TextView btRedPlayerText, @NonNull TextView btSelfPlayerText,
      @NonNull ImageView btYellowCoin, @NonNull TextView btYellowPlayerText,
      @NonNull Button btnMagicFive, @NonNull Button btnMagicFour, @NonNull Button btnMagicOne,
      @NonNull Button btnMagicSix, @NonNull Button btnMagicThree, @NonNull Button btnMagicTwo,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull ImageView dialogCloseBtn, @NonNull LinearLayout groupMagic,
      @NonNull SliderButton sliderBarriers, @NonNull SliderButton sliderEnterHouse,
      @NonNull SliderButton sliderStarCells, @NonNull TextView txtTitleEnterHouse,
      @NonNull TextView txtTitleMagicNo, @NonNull TextView txtTitleStarCells,
      @NonNull TextView txtTitlesBarriers) {
    this.rootView = rootView;
    this.btAcceptBluePanel = btAcceptBluePanel;
    this.btAcceptGreenPanel = btAcceptGreenPanel;
    this.btAcceptMessage = btAcceptMessage;
    this.btAcceptProgress = btAcceptProgress;
    this.btAcceptRedPanel = btAcceptRedPanel;
    this.btAcceptSelfColor = btAcceptSelfColor;
    this.btAcceptTitle = btAcceptTitle;
    this.btAcceptYellowPanel = btAcceptYellowPanel;
    this.btBlueCoin = btBlueCoin;
    this.btBluePlayerText = btBluePlayerText;
    this.btOppoPanel = btOppoPanel;
    this.btRedCoin = btRedCoin;
    this.btRedPlayerText = btRedPlayerText;
    this.btSelfPlayerText = btSelfPlayerText;
    this.btYellowCoin = btYellowCoin;
    this.btYellowPlayerText = btYellowPlayerText;
    this.btnMagicFive = btnMagicFive;
    this.btnMagicFour = btnMagicFour;
    this.btnMagicOne = btnMagicOne;
    this.btnMagicSix = btnMagicSix;
    this.btnMagicThree = btnMagicThree;
    this.btnMagicTwo = btnMagicTwo;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.dialogCloseBtn = dialogCloseBtn;
    this.groupMagic = groupMagic;
    this.sliderBarriers = sliderBarriers;
    this.sliderEnterHouse = sliderEnterHouse;
    this.sliderStarCells = sliderStarCells;
    this.txtTitleEnterHouse = txtTitleEnterHouse;
    this.txtTitleMagicNo = txtTitleMagicNo;
    this.txtTitleStarCells = txtTitleStarCells;
    this.txtTitlesBarriers = txtTitlesBarriers;
  }

  /**
   * Returns the same root view that was passed to bind, typed as RelativeLayout because bind cast
   * it before construction.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNetworkAcceptBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is not
    // attached anywhere; the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNetworkAcceptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to create layout parameters for the root. Passing
    // attachToRoot false keeps the return value the layout root, which bind needs, rather than the
    // parent.
    View root = inflater.inflate(R.layout.dialog_network_accept, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here. Because attaching
      // happens before bind, a missing child still leaves the inflated view added to the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNetworkAcceptBinding bind(@NonNull View rootView) {
    // The first view that cannot be found breaks out and is reported by its resource name.
    int id;
    // Any failed check jumps out of this block to the throw, with id left on the identifier that
    // failed. Lookups run in alphabetical resource-name order, so if both bt_accept_message and
    // slider_barriers were missing, the message would name bt_accept_message, which comes first.
    missingId: {
      id = R.id.bt_accept_blue_panel;
      // findChildViewById looks among the descendants of rootView, not at rootView itself, and
      // returns null when nothing carries the id. That null result is what triggers the break.
      LinearLayout btAcceptBluePanel = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptBluePanel == null) {
        break missingId;
      }

      id = R.id.bt_accept_green_panel;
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

      id = R.id.bt_accept_yellow_panel;
      LinearLayout btAcceptYellowPanel = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptYellowPanel == null) {
        break missingId;
      }

      id = R.id.bt_blue_coin;
      ImageView btBlueCoin = ViewBindings.findChildViewById(rootView, id);
      if (btBlueCoin == null) {
        break missingId;
      }

      id = R.id.bt_blue_player_text;
      TextView btBluePlayerText = ViewBindings.findChildViewById(rootView, id);
      if (btBluePlayerText == null) {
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

      id = R.id.bt_red_player_text;
      TextView btRedPlayerText = ViewBindings.findChildViewById(rootView, id);
      if (btRedPlayerText == null) {
        break missingId;
      }

      id = R.id.bt_self_player_text;
      TextView btSelfPlayerText = ViewBindings.findChildViewById(rootView, id);
      if (btSelfPlayerText == null) {
        break missingId;
      }

      id = R.id.bt_yellow_coin;
      ImageView btYellowCoin = ViewBindings.findChildViewById(rootView, id);
      if (btYellowCoin == null) {
        break missingId;
      }

      id = R.id.bt_yellow_player_text;
      TextView btYellowPlayerText = ViewBindings.findChildViewById(rootView, id);
      if (btYellowPlayerText == null) {
        break missingId;
      }

      // The magic buttons are looked up in alphabetical name order (five, four, one, six, three,
      // two), not numeric order. Which one is reported missing first follows this sequence, not
      // the order of the fields.
      id = R.id.btn_magic_five;
      Button btnMagicFive = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicFive == null) {
        break missingId;
      }

      id = R.id.btn_magic_four;
      Button btnMagicFour = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicFour == null) {
        break missingId;
      }

      id = R.id.btn_magic_one;
      Button btnMagicOne = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicOne == null) {
        break missingId;
      }

      id = R.id.btn_magic_six;
      Button btnMagicSix = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicSix == null) {
        break missingId;
      }

      id = R.id.btn_magic_three;
      Button btnMagicThree = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicThree == null) {
        break missingId;
      }

      id = R.id.btn_magic_two;
      Button btnMagicTwo = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicTwo == null) {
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

      id = R.id.dialog_close_btn;
      ImageView dialogCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (dialogCloseBtn == null) {
        break missingId;
      }

      id = R.id.group_magic;
      LinearLayout groupMagic = ViewBindings.findChildViewById(rootView, id);
      if (groupMagic == null) {
        break missingId;
      }

      id = R.id.slider_barriers;
      // The generic result of findChildViewById is assigned straight to SliderButton. If the
      // layout holds a view of another class under this id, a ClassCastException is thrown here
      // rather than the missing-id message.
      SliderButton sliderBarriers = ViewBindings.findChildViewById(rootView, id);
      if (sliderBarriers == null) {
        break missingId;
      }

      id = R.id.slider_enter_house;
      SliderButton sliderEnterHouse = ViewBindings.findChildViewById(rootView, id);
      if (sliderEnterHouse == null) {
        break missingId;
      }

      id = R.id.slider_star_cells;
      SliderButton sliderStarCells = ViewBindings.findChildViewById(rootView, id);
      if (sliderStarCells == null) {
        break missingId;
      }

      id = R.id.txt_title_enter_house;
      TextView txtTitleEnterHouse = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleEnterHouse == null) {
        break missingId;
      }

      id = R.id.txt_title_magic_no;
      TextView txtTitleMagicNo = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleMagicNo == null) {
        break missingId;
      }

      id = R.id.txt_title_star_cells;
      TextView txtTitleStarCells = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleStarCells == null) {
        break missingId;
      }

      // Last of the 33 checks; once it passes, every local is non-null, which the constructor's
      // NonNull parameters rely on.
      id = R.id.txt_titles_barriers;
      TextView txtTitlesBarriers = ViewBindings.findChildViewById(rootView, id);
      if (txtTitlesBarriers == null) {
        break missingId;
      }

      // The cast happens only after all children are found. A root that is not a RelativeLayout
      // therefore throws ClassCastException only after the full search has succeeded.
      return new DialogNetworkAcceptBinding((RelativeLayout) rootView, btAcceptBluePanel,
          btAcceptGreenPanel, btAcceptMessage, btAcceptProgress, btAcceptRedPanel, btAcceptSelfColor,
          btAcceptTitle, btAcceptYellowPanel, btBlueCoin, btBluePlayerText, btOppoPanel, btRedCoin,
          btRedPlayerText, btSelfPlayerText, btYellowCoin, btYellowPlayerText, btnMagicFive,
          btnMagicFour, btnMagicOne, btnMagicSix, btnMagicThree, btnMagicTwo, containerDialog,
          dialogBgImg, dialogCloseBtn, groupMagic, sliderBarriers, sliderEnterHouse, sliderStarCells,
          txtTitleEnterHouse, txtTitleMagicNo, txtTitleStarCells, txtTitlesBarriers);
    }
    // getResourceName expands the failing id into its package:type/entry form, so the message
    // names the exact missing view. The local String shares its name with the label without
    // conflict.
    String missingId = rootView.getResources().getResourceName(id);
    // Uses concat rather than string formatting. Any missing view ends in this one exception type,
    // so a caller gets either a complete binding or a NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

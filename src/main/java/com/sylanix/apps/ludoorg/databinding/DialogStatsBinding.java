/*
 * Inflates or wraps the dialog_stats layout and resolves thirty-four child views into final
 * fields. Most of them are a block of twenty-four TextViews named by the numbers 1 to 6 crossed
 * with the suffixes B, G, R and Y. Both inflate overloads end in bind, which checks every id in a
 * fixed order. It either returns a fully populated binding or throws, naming the first id it could
 * not find. No field can be null afterwards, so callers can use any count or label view without
 * null checks. The root must be a RelativeLayout and is exposed only through getRoot.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogStatsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  /**
   * This LinearLayout is found under container_dialog. Like every public field, it is set once in
   * the constructor and never reassigned.
   */
  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  /**
   * This is the first of the 24 count fields. Each name pairs a number from 1 to 6 with one of B,
   * G, R, Y (6 × 4 = 24), and each field matches its own id, such as dice_1_count_b.
   */
  @NonNull
  public final TextView dice1CountB;

  @NonNull
  public final TextView dice1CountG;

  @NonNull
  public final TextView dice1CountR;

  @NonNull
  public final TextView dice1CountY;

  @NonNull
  public final TextView dice2CountB;

  @NonNull
  public final TextView dice2CountG;

  @NonNull
  public final TextView dice2CountR;

  @NonNull
  public final TextView dice2CountY;

  @NonNull
  public final TextView dice3CountB;

  @NonNull
  public final TextView dice3CountG;

  @NonNull
  public final TextView dice3CountR;

  @NonNull
  public final TextView dice3CountY;

  @NonNull
  public final TextView dice4CountB;

  @NonNull
  public final TextView dice4CountG;

  @NonNull
  public final TextView dice4CountR;

  @NonNull
  public final TextView dice4CountY;

  @NonNull
  public final TextView dice5CountB;

  @NonNull
  public final TextView dice5CountG;

  @NonNull
  public final TextView dice5CountR;

  @NonNull
  public final TextView dice5CountY;

  /**
   * The count fields appear here, in the constructor and in bind in the same number-then-suffix
   * order, which keeps the three lists easy to check against each other.
   */
  @NonNull
  public final TextView dice6CountB;

  @NonNull
  public final TextView dice6CountG;

  @NonNull
  public final TextView dice6CountR;

  @NonNull
  public final TextView dice6CountY;

  /**
   * Found under tbl_stats_popup. The count and label views are looked up from the root rather than
   * from this table, so they are found wherever they sit below the root.
   */
  @NonNull
  public final TableLayout tblStatsPopup;

  /**
   * Label fields are declared in alphabetical order of name, which is the same order bind checks
   * them.
   */
  @NonNull
  public final TextView txtBlueLabel;

  @NonNull
  public final TextView txtDiceLabel;

  @NonNull
  public final TextView txtGreenLabel;

  @NonNull
  public final TextView txtRedLabel;

  @NonNull
  public final TextView txtStatsDialogTitle;

  @NonNull
  public final TextView txtYellowLabel;

  private DialogStatsBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull TextView dice1CountB, @NonNull TextView dice1CountG, @NonNull TextView dice1CountR,
      @NonNull TextView dice1CountY, @NonNull TextView dice2CountB, @NonNull TextView dice2CountG,
      @NonNull TextView dice2CountR, @NonNull TextView dice2CountY, @NonNull TextView dice3CountB,
      @NonNull TextView dice3CountG, @NonNull TextView dice3CountR, @NonNull TextView dice3CountY,
      @NonNull TextView dice4CountB, @NonNull TextView dice4CountG, @NonNull TextView dice4CountR,
      @NonNull TextView dice4CountY, @NonNull TextView dice5CountB, @NonNull TextView dice5CountG,
      @NonNull TextView dice5CountR, @NonNull TextView dice5CountY, @NonNull TextView dice6CountB,
      @NonNull TextView dice6CountG, @NonNull TextView dice6CountR, @NonNull TextView dice6CountY,
      @NonNull TableLayout tblStatsPopup, @NonNull TextView txtBlueLabel,
      @NonNull TextView txtDiceLabel, @NonNull TextView txtGreenLabel, @NonNull TextView txtRedLabel,
      @NonNull TextView txtStatsDialogTitle, @NonNull TextView txtYellowLabel) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.dice1CountB = dice1CountB;
    this.dice1CountG = dice1CountG;
    this.dice1CountR = dice1CountR;
    this.dice1CountY = dice1CountY;
    this.dice2CountB = dice2CountB;
    this.dice2CountG = dice2CountG;
    this.dice2CountR = dice2CountR;
    this.dice2CountY = dice2CountY;
    this.dice3CountB = dice3CountB;
    this.dice3CountG = dice3CountG;
    this.dice3CountR = dice3CountR;
    this.dice3CountY = dice3CountY;
    this.dice4CountB = dice4CountB;
    this.dice4CountG = dice4CountG;
    this.dice4CountR = dice4CountR;
    this.dice4CountY = dice4CountY;
    this.dice5CountB = dice5CountB;
    this.dice5CountG = dice5CountG;
    this.dice5CountR = dice5CountR;
    this.dice5CountY = dice5CountY;
    this.dice6CountB = dice6CountB;
    this.dice6CountG = dice6CountG;
    this.dice6CountR = dice6CountR;
    this.dice6CountY = dice6CountY;
    this.tblStatsPopup = tblStatsPopup;
    this.txtBlueLabel = txtBlueLabel;
    this.txtDiceLabel = txtDiceLabel;
    this.txtGreenLabel = txtGreenLabel;
    this.txtRedLabel = txtRedLabel;
    this.txtStatsDialogTitle = txtStatsDialogTitle;
    this.txtYellowLabel = txtYellowLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the RelativeLayout stored at construction, which lets code written against
    // ViewBinding reach the top view.
    return rootView;
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // This shortcut inflates with no parent and no attach, so the layout parameters declared on
    // the layout's root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false even when attachToParent is true. The inflater only reads layout parameters
    // from parent, and the single addView below does the attaching.
    View root = inflater.inflate(R.layout.dialog_stats, parent, false);
    // A true attachToParent with a null parent fails at addView, so callers that attach must
    // supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional attach, so if an id is missing, the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static DialogStatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup below writes id first and breaks out of this block on null, so afterwards id
    // names the failed view. Only a full pass reaches the return.
    missingId: {
      id = R.id.close_btn;
      // findChildViewById searches the root's descendants only. Its result is assigned to the
      // declared type, so a view of a different class under this id throws ClassCastException
      // instead of breaking.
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

      // The 24 count lookups run in the same number-then-suffix order as the fields. If
      // dice_1_count_b through dice_3_count_y are present but dice_4_count_b is absent, 3 + 12 =
      // 15 lookups succeed and the 16th breaks with id = R.id.dice_4_count_b.
      id = R.id.dice_1_count_b;
      TextView dice1CountB = ViewBindings.findChildViewById(rootView, id);
      if (dice1CountB == null) {
        break missingId;
      }

      id = R.id.dice_1_count_g;
      TextView dice1CountG = ViewBindings.findChildViewById(rootView, id);
      if (dice1CountG == null) {
        break missingId;
      }

      id = R.id.dice_1_count_r;
      TextView dice1CountR = ViewBindings.findChildViewById(rootView, id);
      if (dice1CountR == null) {
        break missingId;
      }

      id = R.id.dice_1_count_y;
      TextView dice1CountY = ViewBindings.findChildViewById(rootView, id);
      if (dice1CountY == null) {
        break missingId;
      }

      id = R.id.dice_2_count_b;
      TextView dice2CountB = ViewBindings.findChildViewById(rootView, id);
      if (dice2CountB == null) {
        break missingId;
      }

      id = R.id.dice_2_count_g;
      TextView dice2CountG = ViewBindings.findChildViewById(rootView, id);
      if (dice2CountG == null) {
        break missingId;
      }

      id = R.id.dice_2_count_r;
      TextView dice2CountR = ViewBindings.findChildViewById(rootView, id);
      if (dice2CountR == null) {
        break missingId;
      }

      id = R.id.dice_2_count_y;
      TextView dice2CountY = ViewBindings.findChildViewById(rootView, id);
      if (dice2CountY == null) {
        break missingId;
      }

      id = R.id.dice_3_count_b;
      TextView dice3CountB = ViewBindings.findChildViewById(rootView, id);
      if (dice3CountB == null) {
        break missingId;
      }

      id = R.id.dice_3_count_g;
      TextView dice3CountG = ViewBindings.findChildViewById(rootView, id);
      if (dice3CountG == null) {
        break missingId;
      }

      id = R.id.dice_3_count_r;
      TextView dice3CountR = ViewBindings.findChildViewById(rootView, id);
      if (dice3CountR == null) {
        break missingId;
      }

      id = R.id.dice_3_count_y;
      TextView dice3CountY = ViewBindings.findChildViewById(rootView, id);
      if (dice3CountY == null) {
        break missingId;
      }

      id = R.id.dice_4_count_b;
      TextView dice4CountB = ViewBindings.findChildViewById(rootView, id);
      if (dice4CountB == null) {
        break missingId;
      }

      id = R.id.dice_4_count_g;
      TextView dice4CountG = ViewBindings.findChildViewById(rootView, id);
      if (dice4CountG == null) {
        break missingId;
      }

      id = R.id.dice_4_count_r;
      TextView dice4CountR = ViewBindings.findChildViewById(rootView, id);
      if (dice4CountR == null) {
        break missingId;
      }

      id = R.id.dice_4_count_y;
      TextView dice4CountY = ViewBindings.findChildViewById(rootView, id);
      if (dice4CountY == null) {
        break missingId;
      }

      id = R.id.dice_5_count_b;
      TextView dice5CountB = ViewBindings.findChildViewById(rootView, id);
      if (dice5CountB == null) {
        break missingId;
      }

      id = R.id.dice_5_count_g;
      TextView dice5CountG = ViewBindings.findChildViewById(rootView, id);
      if (dice5CountG == null) {
        break missingId;
      }

      id = R.id.dice_5_count_r;
      TextView dice5CountR = ViewBindings.findChildViewById(rootView, id);
      if (dice5CountR == null) {
        break missingId;
      }

      id = R.id.dice_5_count_y;
      TextView dice5CountY = ViewBindings.findChildViewById(rootView, id);
      if (dice5CountY == null) {
        break missingId;
      }

      id = R.id.dice_6_count_b;
      TextView dice6CountB = ViewBindings.findChildViewById(rootView, id);
      if (dice6CountB == null) {
        break missingId;
      }

      id = R.id.dice_6_count_g;
      TextView dice6CountG = ViewBindings.findChildViewById(rootView, id);
      if (dice6CountG == null) {
        break missingId;
      }

      id = R.id.dice_6_count_r;
      TextView dice6CountR = ViewBindings.findChildViewById(rootView, id);
      if (dice6CountR == null) {
        break missingId;
      }

      id = R.id.dice_6_count_y;
      TextView dice6CountY = ViewBindings.findChildViewById(rootView, id);
      if (dice6CountY == null) {
        break missingId;
      }

      // The table is only checked for presence; the counts above were already found whether or not
      // they lie inside it.
      id = R.id.tbl_stats_popup;
      TableLayout tblStatsPopup = ViewBindings.findChildViewById(rootView, id);
      if (tblStatsPopup == null) {
        break missingId;
      }

      // The five labels and the title follow in alphabetical order. A missing txt_red_label is
      // reported only after the table, blue, dice and green lookups have passed.
      id = R.id.txt_blue_label;
      TextView txtBlueLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtBlueLabel == null) {
        break missingId;
      }

      id = R.id.txt_dice_label;
      TextView txtDiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtDiceLabel == null) {
        break missingId;
      }

      id = R.id.txt_green_label;
      TextView txtGreenLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtGreenLabel == null) {
        break missingId;
      }

      id = R.id.txt_red_label;
      TextView txtRedLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtRedLabel == null) {
        break missingId;
      }

      id = R.id.txt_stats_dialog_title;
      TextView txtStatsDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtStatsDialogTitle == null) {
        break missingId;
      }

      id = R.id.txt_yellow_label;
      TextView txtYellowLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtYellowLabel == null) {
        break missingId;
      }

      // Reached only when all 34 lookups found a view. The cast still requires the root itself to
      // be a RelativeLayout, or it throws ClassCastException even though every child is present.
      return new DialogStatsBinding((RelativeLayout) rootView, closeBtn, containerDialog, dialogBgImg,
          dice1CountB, dice1CountG, dice1CountR, dice1CountY, dice2CountB, dice2CountG, dice2CountR,
          dice2CountY, dice3CountB, dice3CountG, dice3CountR, dice3CountY, dice4CountB, dice4CountG,
          dice4CountR, dice4CountY, dice5CountB, dice5CountG, dice5CountR, dice5CountY, dice6CountB,
          dice6CountG, dice6CountR, dice6CountY, tblStatsPopup, txtBlueLabel, txtDiceLabel,
          txtGreenLabel, txtRedLabel, txtStatsDialogTitle, txtYellowLabel);
    }
    // getResourceName turns the int id into its package:type/name form, so the message names the
    // view; in the case traced above it ends in dice_4_count_b.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

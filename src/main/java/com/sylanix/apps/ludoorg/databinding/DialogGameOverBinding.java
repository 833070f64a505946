/*
 * Holds typed references to the views of the dialog_game_over layout, so callers can reach them
 * without doing their own lookups. Callers either inflate the layout through one of the two
 * inflate methods, which both end in bind, or pass an already inflated root straight to bind. bind
 * looks up all twenty-five child views by id in a fixed order and builds the instance only when
 * every one is found. Otherwise it throws, naming the first id that was missing. Every field is
 * final and set once in the private constructor, so a binding always refers to the views of one
 * inflated tree.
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

public final class DialogGameOverBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to RelativeLayout; it is private and reached only through
   * getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  /**
   * game1 to game4 each have a title, detail and author TextView, giving four parallel sets of
   * three text views bound from the game1_ to game4_ ids.
   */
  @NonNull
  public final TextView game1AuthorTxt;

  @NonNull
  public final TextView game1DetailTxt;

  @NonNull
  public final TextView game1TitleTxt;

  @NonNull
  public final TextView game2AuthorTxt;

  @NonNull
  public final TextView game2DetailTxt;

  @NonNull
  public final TextView game2TitleTxt;

  @NonNull
  public final TextView game3AuthorTxt;

  @NonNull
  public final TextView game3DetailTxt;

  @NonNull
  public final TextView game3TitleTxt;

  @NonNull
  public final TextView game4AuthorTxt;

  @NonNull
  public final TextView game4DetailTxt;

  @NonNull
  public final TextView game4TitleTxt;

  @NonNull
  public final TextView messageTxt;

  /**
   * promoApp1 to promoApp4 each pair an ImageView with a LinearLayout, bound from the matching
   * promo_appN_img and promo_appN_layout ids.
   */
  @NonNull
  public final ImageView promoApp1Img;

  @NonNull
  public final LinearLayout promoApp1Layout;

  @NonNull
  public final ImageView promoApp2Img;

  @NonNull
  public final LinearLayout promoApp2Layout;

  @NonNull
  public final ImageView promoApp3Img;

  @NonNull
  public final LinearLayout promoApp3Layout;

  @NonNull
  public final ImageView promoApp4Img;

  @NonNull
  public final LinearLayout promoApp4Layout;

  @NonNull
  public final TextView titleTxt;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null. The parameter order matches the call at the end of bind, so adding or removing a
   * view means changing both together.
   */
  private DialogGameOverBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull TextView game1AuthorTxt, @NonNull TextView game1DetailTxt,
      @NonNull TextView game1TitleTxt, @NonNull TextView game2AuthorTxt,
      @NonNull TextView game2DetailTxt, @NonNull TextView game2TitleTxt,
      @NonNull TextView game3AuthorTxt, @NonNull TextView game3DetailTxt,
      @NonNull TextView game3TitleTxt, @NonNull TextView game4AuthorTxt,
      @NonNull TextView game4DetailTxt, @NonNull TextView game4TitleTxt,
      @NonNull TextView messageTxt, @NonNull ImageView promoApp1Img,
      @NonNull LinearLayout promoApp1Layout, @NonNull ImageView promoApp2Img,
      @NonNull LinearLayout promoApp2Layout, @NonNull ImageView promoApp3Img,
      @NonNull LinearLayout promoApp3Layout, @NonNull ImageView promoApp4Img,
      @NonNull LinearLayout promoApp4Layout, @NonNull TextView titleTxt) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.game1AuthorTxt = game1AuthorTxt;
    this.game1DetailTxt = game1DetailTxt;
    this.game1TitleTxt = game1TitleTxt;
    this.game2AuthorTxt = game2AuthorTxt;
    this.game2DetailTxt = game2DetailTxt;
    this.game2TitleTxt = game2TitleTxt;
    this.game3AuthorTxt = game3AuthorTxt;
    this.game3DetailTxt = game3DetailTxt;
    this.game3TitleTxt = game3TitleTxt;
    this.game4AuthorTxt = game4AuthorTxt;
    this.game4DetailTxt = game4DetailTxt;
    this.game4TitleTxt = game4TitleTxt;
    this.messageTxt = messageTxt;
    this.promoApp1Img = promoApp1Img;
    this.promoApp1Layout = promoApp1Layout;
    this.promoApp2Img = promoApp2Img;
    this.promoApp2Layout = promoApp2Layout;
    this.promoApp3Img = promoApp3Img;
    this.promoApp3Layout = promoApp3Layout;
    this.promoApp4Img = promoApp4Img;
    this.promoApp4Layout = promoApp4Layout;
    this.titleTxt = titleTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGameOverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGameOverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // left false here and done by addView below, so bind always receives the inflated layout root
    // rather than the parent.
    View root = inflater.inflate(R.layout.dialog_game_over, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGameOverBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step stores the id before its lookup, so after a break the value left in id is exactly
    // the one that failed. For example, if close_btn is found but container_dialog is not, id
    // still holds R.id.container_dialog. The lookups run in alphabetical order of id name, and
    // that order decides which id is reported when several views are missing.
    missingId: {
      id = R.id.close_btn;
      // findChildViewById searches the children of rootView, so the root itself is never matched
      // against these ids.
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

      id = R.id.game1_author_txt;
      TextView game1AuthorTxt = ViewBindings.findChildViewById(rootView, id);
      if (game1AuthorTxt == null) {
        break missingId;
      }

      id = R.id.game1_detail_txt;
      TextView game1DetailTxt = ViewBindings.findChildViewById(rootView, id);
      if (game1DetailTxt == null) {
        break missingId;
      }

      id = R.id.game1_title_txt;
      TextView game1TitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (game1TitleTxt == null) {
        break missingId;
      }

      id = R.id.game2_author_txt;
      TextView game2AuthorTxt = ViewBindings.findChildViewById(rootView, id);
      if (game2AuthorTxt == null) {
        break missingId;
      }

      id = R.id.game2_detail_txt;
      TextView game2DetailTxt = ViewBindings.findChildViewById(rootView, id);
      if (game2DetailTxt == null) {
        break missingId;
      }

      id = R.id.game2_title_txt;
      TextView game2TitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (game2TitleTxt == null) {
        break missingId;
      }

      id = R.id.game3_author_txt;
      TextView game3AuthorTxt = ViewBindings.findChildViewById(rootView, id);
      if (game3AuthorTxt == null) {
        break missingId;
      }

      id = R.id.game3_detail_txt;
      TextView game3DetailTxt = ViewBindings.findChildViewById(rootView, id);
      if (game3DetailTxt == null) {
        break missingId;
      }

      id = R.id.game3_title_txt;
      TextView game3TitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (game3TitleTxt == null) {
        break missingId;
      }

      id = R.id.game4_author_txt;
      TextView game4AuthorTxt = ViewBindings.findChildViewById(rootView, id);
      if (game4AuthorTxt == null) {
        break missingId;
      }

      id = R.id.game4_detail_txt;
      TextView game4DetailTxt = ViewBindings.findChildViewById(rootView, id);
      if (game4DetailTxt == null) {
        break missingId;
      }

      id = R.id.game4_title_txt;
      TextView game4TitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (game4TitleTxt == null) {
        break missingId;
      }

      id = R.id.message_txt;
      TextView messageTxt = ViewBindings.findChildViewById(rootView, id);
      if (messageTxt == null) {
        break missingId;
      }

      id = R.id.promo_app1_img;
      ImageView promoApp1Img = ViewBindings.findChildViewById(rootView, id);
      if (promoApp1Img == null) {
        break missingId;
      }

      id = R.id.promo_app1_layout;
      LinearLayout promoApp1Layout = ViewBindings.findChildViewById(rootView, id);
      if (promoApp1Layout == null) {
        break missingId;
      }

      id = R.id.promo_app2_img;
      ImageView promoApp2Img = ViewBindings.findChildViewById(rootView, id);
      if (promoApp2Img == null) {
        break missingId;
      }

      id = R.id.promo_app2_layout;
      LinearLayout promoApp2Layout = ViewBindings.findChildViewById(rootView, id);
      if (promoApp2Layout == null) {
        break missingId;
      }

      id = R.id.promo_app3_img;
      ImageView promoApp3Img = ViewBindings.findChildViewById(rootView, id);
      if (promoApp3Img == null) {
        break missingId;
      }

      id = R.id.promo_app3_layout;
      LinearLayout promoApp3Layout = ViewBindings.findChildViewById(rootView, id);
      if (promoApp3Layout == null) {
        break missingId;
      }

      id = R.id.promo_app4_img;
      ImageView promoApp4Img = ViewBindings.findChildViewById(rootView, id);
      if (promoApp4Img == null) {
        break missingId;
      }

      id = R.id.promo_app4_layout;
      LinearLayout promoApp4Layout = ViewBindings.findChildViewById(rootView, id);
      if (promoApp4Layout == null) {
        break missingId;
      }

      id = R.id.title_txt;
      TextView titleTxt = ViewBindings.findChildViewById(rootView, id);
      if (titleTxt == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups have succeeded. The cast requires the layout's
      // root element to be a RelativeLayout.
      return new DialogGameOverBinding((RelativeLayout) rootView, closeBtn, containerDialog,
          dialogBgImg, game1AuthorTxt, game1DetailTxt, game1TitleTxt, game2AuthorTxt,
          game2DetailTxt, game2TitleTxt, game3AuthorTxt, game3DetailTxt, game3TitleTxt,
          game4AuthorTxt, game4DetailTxt, game4TitleTxt, messageTxt, promoApp1Img, promoApp1Layout,
          promoApp2Img, promoApp2Layout, promoApp3Img, promoApp3Layout, promoApp4Img,
          promoApp4Layout, titleTxt);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the missing view. If the id is unknown to these resources, it throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the launch screen layout to typed public fields. Its RelativeLayout root holds seventeen
 * ImageViews (twelve of them named as launch buttons), one LaunchHeaderView and two TextViews.
 * inflate builds the tree from R.layout.layout_launch and passes it to bind, which checks twenty
 * children in a fixed order and casts the root for one more field. The first child found missing
 * ends the lookup with a NullPointerException naming its ID, so a returned binding has every field
 * set.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.view.LaunchHeaderView;

public final class LayoutLaunchBinding implements ViewBinding {
  /**
   * Private root; layoutLaunchRoot refers to the same RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgLogoOne;

  @NonNull
  public final ImageView imgLogoTwo;

  @NonNull
  public final ImageView imgViewRightDiceBtm;

  /**
   * The twelve launchBtn fields are ImageViews, not Buttons, so any click behaviour comes from
   * listeners set on these image views.
   */
  @NonNull
  public final ImageView launchBtnAchievements;

  @NonNull
  public final ImageView launchBtnBluetooth;

  @NonNull
  public final ImageView launchBtnLeaderboard;

  @NonNull
  public final ImageView launchBtnNotif;

  @NonNull
  public final ImageView launchBtnOffline;

  @NonNull
  public final ImageView launchBtnPrivate;

  @NonNull
  public final ImageView launchBtnPublic;

  @NonNull
  public final ImageView launchBtnRating;

  @NonNull
  public final ImageView launchBtnSettings;

  @NonNull
  public final ImageView launchBtnSnl;

  @NonNull
  public final ImageView launchBtnStats;

  @NonNull
  public final ImageView launchBtnThemes;

  /**
   * Custom view type from the app's own view package. The generic lookup result is cast to this
   * type on assignment, so the layout must declare this class at this ID, or bind throws
   * ClassCastException.
   */
  @NonNull
  public final LaunchHeaderView launchHeaderView;

  @NonNull
  public final ImageView launchImgFooter;

  @NonNull
  public final ImageView launchNewThemeLabel;

  @NonNull
  public final TextView launchOnlinePlayersCountTxt;

  @NonNull
  public final RelativeLayout layoutLaunchRoot;

  @NonNull
  public final TextView txtNotificationCount;

  /**
   * Private constructor fed only by bind; it takes the views in the same order as the field
   * declarations.
   */
  private LayoutLaunchBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgLogoOne,
      @NonNull ImageView imgLogoTwo, @NonNull ImageView imgViewRightDiceBtm,
      @NonNull ImageView launchBtnAchievements, @NonNull ImageView launchBtnBluetooth,
      @NonNull ImageView launchBtnLeaderboard, @NonNull ImageView launchBtnNotif,
      @NonNull ImageView launchBtnOffline, @NonNull ImageView launchBtnPrivate,
      @NonNull ImageView launchBtnPublic, @NonNull ImageView launchBtnRating,
      @NonNull ImageView launchBtnSettings, @NonNull ImageView launchBtnSnl,
      @NonNull ImageView launchBtnStats, @NonNull ImageView launchBtnThemes,
      @NonNull LaunchHeaderView launchHeaderView, @NonNull ImageView launchImgFooter,
      @NonNull ImageView launchNewThemeLabel, @NonNull TextView launchOnlinePlayersCountTxt,
      @NonNull RelativeLayout layoutLaunchRoot, @NonNull TextView txtNotificationCount) {
    this.rootView = rootView;
    this.imgLogoOne = imgLogoOne;
    this.imgLogoTwo = imgLogoTwo;
    this.imgViewRightDiceBtm = imgViewRightDiceBtm;
    this.launchBtnAchievements = launchBtnAchievements;
    this.launchBtnBluetooth = launchBtnBluetooth;
    this.launchBtnLeaderboard = launchBtnLeaderboard;
    this.launchBtnNotif = launchBtnNotif;
    this.launchBtnOffline = launchBtnOffline;
    this.launchBtnPrivate = launchBtnPrivate;
    this.launchBtnPublic = launchBtnPublic;
    this.launchBtnRating = launchBtnRating;
    this.launchBtnSettings = launchBtnSettings;
    this.launchBtnSnl = launchBtnSnl;
    this.launchBtnStats = launchBtnStats;
    this.launchBtnThemes = launchBtnThemes;
    this.launchHeaderView = launchHeaderView;
    this.launchImgFooter = launchImgFooter;
    this.launchNewThemeLabel = launchNewThemeLabel;
    this.launchOnlinePlayersCountTxt = launchOnlinePlayersCountTxt;
    this.layoutLaunchRoot = layoutLaunchRoot;
    this.txtNotificationCount = txtNotificationCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from the XML are not turned into layout
    // parameters, and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false, then adds the view by hand, because an attaching inflate returns
    // the parent instead of the launch root and bind would then search the wrong view;
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLaunchBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup in this labeled block writes id first, so a break leaves the ID of the first
    // absent child in id. With the header view missing but all fifteen earlier children present,
    // the break comes at the launchHeaderView check and the message names launch_header_view.
    missingId: {
      id = R.id.img_logo_one;
      ImageView imgLogoOne = ViewBindings.findChildViewById(rootView, id);
      if (imgLogoOne == null) {
        break missingId;
      }

      id = R.id.img_logo_two;
      ImageView imgLogoTwo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogoTwo == null) {
        break missingId;
      }

      id = R.id.img_view_right_dice_btm;
      ImageView imgViewRightDiceBtm = ViewBindings.findChildViewById(rootView, id);
      if (imgViewRightDiceBtm == null) {
        break missingId;
      }

      id = R.id.launch_btn_achievements;
      ImageView launchBtnAchievements = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnAchievements == null) {
        break missingId;
      }

      id = R.id.launch_btn_bluetooth;
      ImageView launchBtnBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnBluetooth == null) {
        break missingId;
      }

      id = R.id.launch_btn_leaderboard;
      ImageView launchBtnLeaderboard = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnLeaderboard == null) {
        break missingId;
      }

      id = R.id.launch_btn_notif;
      ImageView launchBtnNotif = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnNotif == null) {
        break missingId;
      }

      id = R.id.launch_btn_offline;
      ImageView launchBtnOffline = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnOffline == null) {
        break missingId;
      }

      id = R.id.launch_btn_private;
      ImageView launchBtnPrivate = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnPrivate == null) {
        break missingId;
      }

      id = R.id.launch_btn_public;
      ImageView launchBtnPublic = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnPublic == null) {
        break missingId;
      }

      id = R.id.launch_btn_rating;
      ImageView launchBtnRating = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnRating == null) {
        break missingId;
      }

      id = R.id.launch_btn_settings;
      ImageView launchBtnSettings = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnSettings == null) {
        break missingId;
      }

      id = R.id.launch_btn_snl;
      ImageView launchBtnSnl = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnSnl == null) {
        break missingId;
      }

      id = R.id.launch_btn_stats;
      ImageView launchBtnStats = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnStats == null) {
        break missingId;
      }

      id = R.id.launch_btn_themes;
      ImageView launchBtnThemes = ViewBindings.findChildViewById(rootView, id);
      if (launchBtnThemes == null) {
        break missingId;
      }

      id = R.id.launch_header_view;
      LaunchHeaderView launchHeaderView = ViewBindings.findChildViewById(rootView, id);
      if (launchHeaderView == null) {
        break missingId;
      }

      id = R.id.launch_img_footer;
      ImageView launchImgFooter = ViewBindings.findChildViewById(rootView, id);
      if (launchImgFooter == null) {
        break missingId;
      }

      id = R.id.launch_new_theme_label;
      ImageView launchNewThemeLabel = ViewBindings.findChildViewById(rootView, id);
      if (launchNewThemeLabel == null) {
        break missingId;
      }

      id = R.id.launch_online_players_count_txt;
      TextView launchOnlinePlayersCountTxt = ViewBindings.findChildViewById(rootView, id);
      if (launchOnlinePlayersCountTxt == null) {
        break missingId;
      }

      // The root is cast, not searched, because findChildViewById looks only among the root's
      // descendants. Placed between lookups, this step cannot break; a root that is not a
      // RelativeLayout throws ClassCastException here.
      RelativeLayout layoutLaunchRoot = (RelativeLayout) rootView;

      id = R.id.txt_notification_count;
      TextView txtNotificationCount = ViewBindings.findChildViewById(rootView, id);
      if (txtNotificationCount == null) {
        break missingId;
      }

      // The same root view goes in twice, once as the private root and once as layoutLaunchRoot.
      return new LayoutLaunchBinding((RelativeLayout) rootView, imgLogoOne, imgLogoTwo,
          imgViewRightDiceBtm, launchBtnAchievements, launchBtnBluetooth, launchBtnLeaderboard,
          launchBtnNotif, launchBtnOffline, launchBtnPrivate, launchBtnPublic, launchBtnRating,
          launchBtnSettings, launchBtnSnl, launchBtnStats, launchBtnThemes, launchHeaderView,
          launchImgFooter, launchNewThemeLabel, launchOnlinePlayersCountTxt, layoutLaunchRoot,
          txtNotificationCount);
    }
    // Reached only by a break. getResourceName turns the int ID into the package:type/name form
    // used in the message, and would itself throw if these resources did not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates or attaches to the leaderboard header layout and keeps typed references to its eighteen
 * named child views, so callers reach them as fields instead of searching the view tree. Both
 * inflate overloads produce a root view and hand it to bind. bind looks up every required ID in a
 * fixed order and then either builds the binding or throws, naming the first ID it did not find.
 * An instance holds nothing beyond those final references, so it stays tied to the one view tree
 * it was built from.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

/**
 * Instances come only from bind, since the constructor is private. Every field is assigned once,
 * and none may be null.
 */
public final class ItemLeaderboardHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The player one, two and three groups each hold a name TextView, a profile ImageView and a wins
   * TextView, three views per group.
   */
  @NonNull
  public final TextView playerOneName;

  @NonNull
  public final ImageView playerOneProfileImg;

  @NonNull
  public final TextView playerOneWins;

  @NonNull
  public final TextView playerThreeName;

  @NonNull
  public final ImageView playerThreeProfileImg;

  @NonNull
  public final TextView playerThreeWins;

  @NonNull
  public final TextView playerTwoName;

  @NonNull
  public final ImageView playerTwoProfileImg;

  @NonNull
  public final TextView playerTwoWins;

  /**
   * The four self views are a group apart from the player groups, and only this group has its own
   * rank view.
   */
  @NonNull
  public final TextView selfNameText;

  @NonNull
  public final ImageView selfProfileImg;

  @NonNull
  public final TextView selfRankView;

  @NonNull
  public final TextView selfWinsView;

  /**
   * These are typed only as View, so callers reach only generic View methods without a cast.
   */
  @NonNull
  public final View seperator1;

  @NonNull
  public final View seperator2;

  /**
   * Rank labels for positions one to three, held apart from the player groups' name and wins
   * views.
   */
  @NonNull
  public final TextView txtViewTop1Rank;

  @NonNull
  public final TextView txtViewTop2Rank;

  @NonNull
  public final TextView txtViewTop3Rank;

  /**
   * Only bind calls this, after every lookup has returned non-null, so each argument here is
   * already checked.
   */
  private ItemLeaderboardHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView playerOneName, @NonNull ImageView playerOneProfileImg,
      @NonNull TextView playerOneWins, @NonNull TextView playerThreeName,
      @NonNull ImageView playerThreeProfileImg, @NonNull TextView playerThreeWins,
      @NonNull TextView playerTwoName, @NonNull ImageView playerTwoProfileImg,
      @NonNull TextView playerTwoWins, @NonNull TextView selfNameText,
      @NonNull ImageView selfProfileImg, @NonNull TextView selfRankView,
      @NonNull TextView selfWinsView, @NonNull View seperator1, @NonNull View seperator2,
      @NonNull TextView txtViewTop1Rank, @NonNull TextView txtViewTop2Rank,
      @NonNull TextView txtViewTop3Rank) {
    this.rootView = rootView;
    this.playerOneName = playerOneName;
    this.playerOneProfileImg = playerOneProfileImg;
    this.playerOneWins = playerOneWins;
    this.playerThreeName = playerThreeName;
    this.playerThreeProfileImg = playerThreeProfileImg;
    this.playerThreeWins = playerThreeWins;
    this.playerTwoName = playerTwoName;
    this.playerTwoProfileImg = playerTwoProfileImg;
    this.playerTwoWins = playerTwoWins;
    this.selfNameText = selfNameText;
    this.selfProfileImg = selfProfileImg;
    this.selfRankView = selfRankView;
    this.selfWinsView = selfWinsView;
    this.seperator1 = seperator1;
    this.seperator2 = seperator2;
    this.txtViewTop1Rank = txtViewTop1Rank;
    this.txtViewTop2Rank = txtViewTop2Rank;
    this.txtViewTop3Rank = txtViewTop3Rank;
  }

  /**
   * Returns the LinearLayout that bind cast the given root to; this is the view callers place into
   * a container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ItemLeaderboardHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent supplies the root's layout params during inflation even when attachToParent is
   * false. attachToParent true requires a non-null parent, because addView is called on it.
   */
  @NonNull
  public static ItemLeaderboardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the layout's own root rather than the parent, which
    // is the view bind must search beneath.
    View root = inflater.inflate(R.layout.item_leaderboard_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException if any of the eighteen IDs is absent beneath rootView. Throws
   * ClassCastException at construction if rootView is not a LinearLayout.
   */
  @NonNull
  public static ItemLeaderboardHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    // Each step stores its ID in id before the lookup, so after a break id names exactly the view
    // that failed. Lookups stop at the first miss. For example, if player_one_name is found but
    // player_one_profile_img is not, the message names player_one_profile_img and the sixteen
    // later IDs are never checked.
    missingId: {
      id = R.id.player_one_name;
      TextView playerOneName = ViewBindings.findChildViewById(rootView, id);
      if (playerOneName == null) {
        break missingId;
      }

      id = R.id.player_one_profile_img;
      ImageView playerOneProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (playerOneProfileImg == null) {
        break missingId;
      }

      id = R.id.player_one_wins;
      TextView playerOneWins = ViewBindings.findChildViewById(rootView, id);
      if (playerOneWins == null) {
        break missingId;
      }

      id = R.id.player_three_name;
      TextView playerThreeName = ViewBindings.findChildViewById(rootView, id);
      if (playerThreeName == null) {
        break missingId;
      }

      id = R.id.player_three_profile_img;
      ImageView playerThreeProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (playerThreeProfileImg == null) {
        break missingId;
      }

      id = R.id.player_three_wins;
      TextView playerThreeWins = ViewBindings.findChildViewById(rootView, id);
      if (playerThreeWins == null) {
        break missingId;
      }

      id = R.id.player_two_name;
      TextView playerTwoName = ViewBindings.findChildViewById(rootView, id);
      if (playerTwoName == null) {
        break missingId;
      }

      id = R.id.player_two_profile_img;
      ImageView playerTwoProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (playerTwoProfileImg == null) {
        break missingId;
      }

      id = R.id.player_two_wins;
      TextView playerTwoWins = ViewBindings.findChildViewById(rootView, id);
      if (playerTwoWins == null) {
        break missingId;
      }

      id = R.id.self_name_text;
      TextView selfNameText = ViewBindings.findChildViewById(rootView, id);
      if (selfNameText == null) {
        break missingId;
      }

      id = R.id.self_profile_img;
      ImageView selfProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (selfProfileImg == null) {
        break missingId;
      }

      id = R.id.self_rank_view;
      TextView selfRankView = ViewBindings.findChildViewById(rootView, id);
      if (selfRankView == null) {
        break missingId;
      }

      id = R.id.self_wins_view;
      TextView selfWinsView = ViewBindings.findChildViewById(rootView, id);
      if (selfWinsView == null) {
        break missingId;
      }

      id = R.id.seperator_1;
      View seperator1 = ViewBindings.findChildViewById(rootView, id);
      if (seperator1 == null) {
        break missingId;
      }

      id = R.id.seperator_2;
      View seperator2 = ViewBindings.findChildViewById(rootView, id);
      if (seperator2 == null) {
        break missingId;
      }

      id = R.id.txt_view_top1_rank;
      TextView txtViewTop1Rank = ViewBindings.findChildViewById(rootView, id);
      if (txtViewTop1Rank == null) {
        break missingId;
      }

      id = R.id.txt_view_top2_rank;
      TextView txtViewTop2Rank = ViewBindings.findChildViewById(rootView, id);
      if (txtViewTop2Rank == null) {
        break missingId;
      }

      id = R.id.txt_view_top3_rank;
      TextView txtViewTop3Rank = ViewBindings.findChildViewById(rootView, id);
      if (txtViewTop3Rank == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded. The cast fixes the root type that
      // getRoot returns.
      return new ItemLeaderboardHeaderBinding((LinearLayout) rootView, playerOneName,
          playerOneProfileImg, playerOneWins, playerThreeName, playerThreeProfileImg,
          playerThreeWins, playerTwoName, playerTwoProfileImg, playerTwoWins, selfNameText,
          selfProfileImg, selfRankView, selfWinsView, seperator1, seperator2, txtViewTop1Rank,
          txtViewTop2Rank, txtViewTop3Rank);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the leaderboard player row layout: a RelativeLayout root holding one image and three text
 * views for a player's picture, name, rank and wins. inflate builds the tree and passes its root
 * to bind. bind checks the four IDs in order and either wraps them or throws, naming the first one
 * missing.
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

/**
 * Built only by bind. The root and the four public fields stay fixed for the binding's life.
 */
public final class ItemLeaderboardPlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView playerImg;

  @NonNull
  public final TextView playerName;

  @NonNull
  public final TextView playerRankTxt;

  @NonNull
  public final TextView playerWins;

  private ItemLeaderboardPlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView playerImg, @NonNull TextView playerName, @NonNull TextView playerRankTxt,
      @NonNull TextView playerWins) {
    this.rootView = rootView;
    this.playerImg = playerImg;
    this.playerName = playerName;
    this.playerRankTxt = playerRankTxt;
    this.playerWins = playerWins;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeaderboardPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, since addView is called on it. Otherwise parent
   * only shapes the root's layout params.
   */
  @NonNull
  public static ItemLeaderboardPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the return value as the row's own root rather than the parent.
    View root = inflater.inflate(R.layout.item_leaderboard_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeaderboardPlayerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    // Suppose player_img and player_name are found but player_rank_txt is missing. id still holds
    // player_rank_txt's ID when the block is left, so that name appears in the exception and
    // player_wins is never looked up.
    missingId: {
      id = R.id.player_img;
      ImageView playerImg = ViewBindings.findChildViewById(rootView, id);
      if (playerImg == null) {
        break missingId;
      }

      id = R.id.player_name;
      TextView playerName = ViewBindings.findChildViewById(rootView, id);
      if (playerName == null) {
        break missingId;
      }

      id = R.id.player_rank_txt;
      TextView playerRankTxt = ViewBindings.findChildViewById(rootView, id);
      if (playerRankTxt == null) {
        break missingId;
      }

      id = R.id.player_wins;
      TextView playerWins = ViewBindings.findChildViewById(rootView, id);
      if (playerWins == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind was given a root that is not a RelativeLayout.
      return new ItemLeaderboardPlayerBinding((RelativeLayout) rootView, playerImg, playerName,
          playerRankTxt, playerWins);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

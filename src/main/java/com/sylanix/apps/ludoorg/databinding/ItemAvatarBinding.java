/*
 * Binds the item_avatar layout, exposing its LinearLayout root and its single ImageView. inflate
 * builds the tree and defers to bind, which looks up the image and then casts the root, so a
 * binding exists only when both succeed.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class ItemAvatarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView playerAvatarImg;

  private ItemAvatarBinding(@NonNull LinearLayout rootView, @NonNull ImageView playerAvatarImg) {
    this.rootView = rootView;
    this.playerAvatarImg = playerAvatarImg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so bind gets the layout root rather than the parent; attaching happens
    // afterwards through addView.
    View root = inflater.inflate(R.layout.item_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAvatarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With only one lookup, a break always means player_avatar_img was absent, and the exception
    // gives its full resource name.
    missingId: {
      id = R.id.player_avatar_img;
      ImageView playerAvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (playerAvatarImg == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, even after the
      // image was found.
      return new ItemAvatarBinding((LinearLayout) rootView, playerAvatarImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

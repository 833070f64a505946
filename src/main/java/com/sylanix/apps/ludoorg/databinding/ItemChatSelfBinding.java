/*
 * Binds the item_chat_self layout to a RelativeLayout root plus one ImageView and three TextViews,
 * the same field set as ItemChatOpponentsBinding. inflate creates the tree detached, optionally
 * adds it to the parent, and passes it to bind. bind checks the children one by one and throws on
 * the first absent id, so callers never see a binding with null fields.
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

public final class ItemChatSelfBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgPlayerAvatar;

  @NonNull
  public final TextView txtChatMessage;

  @NonNull
  public final TextView txtChatPlayerName;

  @NonNull
  public final TextView txtChatTime;

  /**
   * Private and called only from bind, after each argument has been checked against null.
   */
  private ItemChatSelfBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgPlayerAvatar,
      @NonNull TextView txtChatMessage, @NonNull TextView txtChatPlayerName,
      @NonNull TextView txtChatTime) {
    this.rootView = rootView;
    this.imgPlayerAvatar = imgPlayerAvatar;
    this.txtChatMessage = txtChatMessage;
    this.txtChatPlayerName = txtChatPlayerName;
    this.txtChatTime = txtChatTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatSelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatSelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the layout root, not the parent, goes to bind.
    View root = inflater.inflate(R.layout.item_chat_self, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatSelfBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order decides which id is reported when several are absent. With both
    // img_player_avatar and txt_chat_time missing, only img_player_avatar appears in the message.
    missingId: {
      id = R.id.img_player_avatar;
      ImageView imgPlayerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgPlayerAvatar == null) {
        break missingId;
      }

      id = R.id.txt_chat_message;
      TextView txtChatMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtChatMessage == null) {
        break missingId;
      }

      id = R.id.txt_chat_player_name;
      TextView txtChatPlayerName = ViewBindings.findChildViewById(rootView, id);
      if (txtChatPlayerName == null) {
        break missingId;
      }

      id = R.id.txt_chat_time;
      TextView txtChatTime = ViewBindings.findChildViewById(rootView, id);
      if (txtChatTime == null) {
        break missingId;
      }

      // The cast happens after all four lookups, so a root that is not a RelativeLayout gives
      // ClassCastException rather than a missing-view error.
      return new ItemChatSelfBinding((RelativeLayout) rootView, imgPlayerAvatar, txtChatMessage,
          txtChatPlayerName, txtChatTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_chat_opponents layout: a RelativeLayout root holding one ImageView and three
 * TextViews. Both inflate paths end in bind, which resolves the four children in declaration order
 * and only then casts the root and builds the immutable binding. The lookup ids are the same four
 * that ItemChatSelfBinding uses, so a tree from either layout passes both bind methods' id checks.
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

public final class ItemChatOpponentsBinding implements ViewBinding {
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

  private ItemChatOpponentsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imgPlayerAvatar, @NonNull TextView txtChatMessage,
      @NonNull TextView txtChatPlayerName, @NonNull TextView txtChatTime) {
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
  public static ItemChatOpponentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatOpponentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater, so the returned root is the layout itself.
    // With true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_chat_opponents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatOpponentsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the lookup in progress, so a break reports the first absent view. For
    // example, if txt_chat_player_name is missing, the avatar and message are found, the third
    // lookup breaks, and txt_chat_time is never searched.
    missingId: {
      id = R.id.img_player_avatar;
      ImageView imgPlayerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgPlayerAvatar == null) {
        break missingId;
      }

      id = R.id.txt_chat_message;
      // A view with this id that is not a TextView throws ClassCastException at this assignment
      // instead of reaching the missing-id message.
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

      return new ItemChatOpponentsBinding((RelativeLayout) rootView, imgPlayerAvatar,
          txtChatMessage, txtChatPlayerName, txtChatTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

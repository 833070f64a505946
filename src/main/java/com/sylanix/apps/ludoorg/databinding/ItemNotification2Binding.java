/*
 * Binds the second notification item layout: a RelativeLayout root with one description image plus
 * title and description text views. Callers can get a binding from inflate, which builds the views
 * and calls bind, or call bind on a view they already have. bind checks the three IDs and throws
 * on the first one missing.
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
 * Uses the same view IDs as the first notification binding but has no title image field, so bind
 * does not require that view.
 */
public final class ItemNotification2Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgViewNotificationDesc;

  @NonNull
  public final TextView textViewNotifDesc;

  @NonNull
  public final TextView textViewNotifTitle;

  private ItemNotification2Binding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imgViewNotificationDesc, @NonNull TextView textViewNotifDesc,
      @NonNull TextView textViewNotifTitle) {
    this.rootView = rootView;
    this.imgViewNotificationDesc = imgViewNotificationDesc;
    this.textViewNotifDesc = textViewNotifDesc;
    this.textViewNotifTitle = textViewNotifTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotification2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static ItemNotification2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_notification_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotification2Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    // If img_view_notification_desc is absent, the block is left at once and neither text view is
    // looked up. The message then names img_view_notification_desc.
    missingId: {
      id = R.id.img_view_notification_desc;
      ImageView imgViewNotificationDesc = ViewBindings.findChildViewById(rootView, id);
      if (imgViewNotificationDesc == null) {
        break missingId;
      }

      id = R.id.text_view_notif_desc;
      TextView textViewNotifDesc = ViewBindings.findChildViewById(rootView, id);
      if (textViewNotifDesc == null) {
        break missingId;
      }

      id = R.id.text_view_notif_title;
      TextView textViewNotifTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewNotifTitle == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; any other type throws ClassCastException here.
      return new ItemNotification2Binding((RelativeLayout) rootView, imgViewNotificationDesc,
          textViewNotifDesc, textViewNotifTitle);
    }
    // id still holds the ID of the lookup that failed, so its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the fourth notification item layout: a RelativeLayout root with a title image plus title
 * and description text views. inflate creates the views and passes the root to bind. bind looks up
 * the three IDs and wraps them, or throws a NullPointerException naming the first ID not found.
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
 * Has the same view set as the second notification binding, except that it keeps the title image
 * instead of the description image.
 */
public final class ItemNotification4Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgViewNotificationTitle;

  @NonNull
  public final TextView textViewNotifDesc;

  @NonNull
  public final TextView textViewNotifTitle;

  private ItemNotification4Binding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imgViewNotificationTitle, @NonNull TextView textViewNotifDesc,
      @NonNull TextView textViewNotifTitle) {
    this.rootView = rootView;
    this.imgViewNotificationTitle = imgViewNotificationTitle;
    this.textViewNotifDesc = textViewNotifDesc;
    this.textViewNotifTitle = textViewNotifTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotification4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because addView is called on it.
   */
  @NonNull
  public static ItemNotification4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_notification_4, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotification4Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    // The title image is checked first. If it is missing, the text views are not looked up and the
    // message names img_view_notification_title.
    missingId: {
      id = R.id.img_view_notification_title;
      ImageView imgViewNotificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (imgViewNotificationTitle == null) {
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

      // Reached only after all three lookups succeed. A non-RelativeLayout root throws
      // ClassCastException here.
      return new ItemNotification4Binding((RelativeLayout) rootView, imgViewNotificationTitle,
          textViewNotifDesc, textViewNotifTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

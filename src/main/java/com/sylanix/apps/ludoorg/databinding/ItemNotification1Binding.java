/*
 * Binds the first notification item layout: a RelativeLayout root with a title image, a
 * description image, and title and description text views. inflate turns the layout into views and
 * forwards the root to bind. bind finds all four IDs, or fails at the first missing one with a
 * NullPointerException carrying its resource name. The resulting binding only holds references and
 * sets no content itself.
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
 * Holds both notification images. The second and fourth notification bindings each keep only one
 * of them, so this layout requires more views than either.
 */
public final class ItemNotification1Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgViewNotificationDesc;

  @NonNull
  public final ImageView imgViewNotificationTitle;

  @NonNull
  public final TextView textViewNotifDesc;

  @NonNull
  public final TextView textViewNotifTitle;

  private ItemNotification1Binding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imgViewNotificationDesc, @NonNull ImageView imgViewNotificationTitle,
      @NonNull TextView textViewNotifDesc, @NonNull TextView textViewNotifTitle) {
    this.rootView = rootView;
    this.imgViewNotificationDesc = imgViewNotificationDesc;
    this.imgViewNotificationTitle = imgViewNotificationTitle;
    this.textViewNotifDesc = textViewNotifDesc;
    this.textViewNotifTitle = textViewNotifTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with no parent and no attaching.
   */
  @NonNull
  public static ItemNotification1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNotification1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root's layout params come from parent when one is given. Attaching happens afterward, so
    // bind receives the layout's own root.
    View root = inflater.inflate(R.layout.item_notification_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotification1Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    // Lookups run in this order: description image, title image, description text, title text. id
    // always holds the ID of the lookup that just ran, so a break reports that view and skips the
    // rest.
    missingId: {
      id = R.id.img_view_notification_desc;
      ImageView imgViewNotificationDesc = ViewBindings.findChildViewById(rootView, id);
      if (imgViewNotificationDesc == null) {
        break missingId;
      }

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

      // Reached only after all four lookups succeed. A root that is not a RelativeLayout fails
      // here with ClassCastException.
      return new ItemNotification1Binding((RelativeLayout) rootView, imgViewNotificationDesc,
          imgViewNotificationTitle, textViewNotifDesc, textViewNotifTitle);
    }
    // Reached only by a break, when id names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

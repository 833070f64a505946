/*
 * Binds the third notification item layout, the only notification item here without images. It has
 * a LinearLayout root with just a title and a description text view. inflate builds the views and
 * passes the root to bind, which requires both IDs.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

/**
 * Exposes only the two text views, so callers can change this item's text but have no image to
 * set.
 */
public final class ItemNotification3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textViewNotifDesc;

  @NonNull
  public final TextView textViewNotifTitle;

  private ItemNotification3Binding(@NonNull LinearLayout rootView,
      @NonNull TextView textViewNotifDesc, @NonNull TextView textViewNotifTitle) {
    this.rootView = rootView;
    this.textViewNotifDesc = textViewNotifDesc;
    this.textViewNotifTitle = textViewNotifTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotification3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is needed when attachToParent is true. parent otherwise only supplies layout
   * params.
   */
  @NonNull
  public static ItemNotification3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_notification_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotification3Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    // Description is checked before title, so if both are missing only text_view_notif_desc is
    // reported.
    missingId: {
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

      // The cast here is to LinearLayout, while the other notification bindings cast to
      // RelativeLayout. Handing this bind a RelativeLayout root throws ClassCastException.
      return new ItemNotification3Binding((LinearLayout) rootView, textViewNotifDesc,
          textViewNotifTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the notification screen layout to typed fields: a RelativeLayout root, a LinearLayout
 * container named for a banner, and a RecyclerView list. inflate builds the tree from
 * R.layout.layout_notification. bind then looks up the two children, failing with a
 * NullPointerException that names the first missing one.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class LayoutNotificationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A LinearLayout container in this layout; the binding only holds a reference to it and places
   * nothing inside.
   */
  @NonNull
  public final LinearLayout admobBannerNotification;

  /**
   * Same object as rootView; bind fills both from the one root view.
   */
  @NonNull
  public final RelativeLayout notifcationRootLayout;

  @NonNull
  public final RecyclerView notificationRv;

  private LayoutNotificationBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout admobBannerNotification,
      @NonNull RelativeLayout notifcationRootLayout, @NonNull RecyclerView notificationRv) {
    this.rootView = rootView;
    this.admobBannerNotification = admobBannerNotification;
    this.notifcationRootLayout = notifcationRootLayout;
    this.notificationRv = notificationRv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach is done by hand after inflating with false, because an attaching inflate returns
    // the parent rather than this layout's root; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.layout_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNotificationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.admob_banner_notification;
      LinearLayout admobBannerNotification = ViewBindings.findChildViewById(rootView, id);
      if (admobBannerNotification == null) {
        break missingId;
      }

      // Cast between the two lookups, so it cannot cause a break; a root that is not a
      // RelativeLayout throws ClassCastException instead of the missing-view error.
      RelativeLayout notifcationRootLayout = (RelativeLayout) rootView;

      id = R.id.notification_rv;
      RecyclerView notificationRv = ViewBindings.findChildViewById(rootView, id);
      if (notificationRv == null) {
        break missingId;
      }

      return new LayoutNotificationBinding((RelativeLayout) rootView, admobBannerNotification,
          notifcationRootLayout, notificationRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

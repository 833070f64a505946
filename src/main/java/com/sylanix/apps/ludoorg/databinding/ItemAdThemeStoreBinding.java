/*
 * Wraps the item_ad_theme_store layout, whose only exposed view is its LinearLayout root. No child
 * views are looked up, so bind cannot fail on a missing id.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sylanix.apps.ludoorg.R;

public final class ItemAdThemeStoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemAdThemeStoreBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdThemeStoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdThemeStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so bind receives the layout root. addView
    // then attaches it when asked and throws if parent is null.
    View root = inflater.inflate(R.layout.item_ad_theme_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdThemeStoreBinding bind(@NonNull View rootView) {
    // No lookup touches rootView before the cast, so null is checked explicitly. A root that is
    // not a LinearLayout throws ClassCastException below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAdThemeStoreBinding((LinearLayout) rootView);
  }
}

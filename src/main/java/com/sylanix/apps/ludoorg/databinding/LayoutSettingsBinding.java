/*
 * Binds the settings screen layout to typed fields: a RelativeLayout root, a LinearLayout banner
 * container and the settings RecyclerView. inflate builds the tree from R.layout.layout_settings.
 * bind checks the two children in order, banner then list, before casting the root, so a missing
 * banner is reported even when the list is also absent.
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

public final class LayoutSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout admobBannerSettings;

  @NonNull
  public final RecyclerView settingRv;

  /**
   * Same object as rootView, filled from the root cast in bind.
   */
  @NonNull
  public final RelativeLayout settingsRootLayout;

  private LayoutSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout admobBannerSettings, @NonNull RecyclerView settingRv,
      @NonNull RelativeLayout settingsRootLayout) {
    this.rootView = rootView;
    this.admobBannerSettings = admobBannerSettings;
    this.settingRv = settingRv;
    this.settingsRootLayout = settingsRootLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so that bind gets this layout's root; attaching afterwards
    // through addView requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.admob_banner_settings;
      LinearLayout admobBannerSettings = ViewBindings.findChildViewById(rootView, id);
      if (admobBannerSettings == null) {
        break missingId;
      }

      id = R.id.setting_rv;
      RecyclerView settingRv = ViewBindings.findChildViewById(rootView, id);
      if (settingRv == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root missing a child reports the missing-view
      // error before any ClassCastException from a wrong root type.
      RelativeLayout settingsRootLayout = (RelativeLayout) rootView;

      return new LayoutSettingsBinding((RelativeLayout) rootView, admobBannerSettings, settingRv,
          settingsRootLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

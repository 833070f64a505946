/*
 * Binds the settings row layout: a LinearLayout root holding a title text, a description text and
 * a SliderButton inside a RelativeLayout container. inflate builds the views and passes the root
 * to bind. bind requires all four IDs and throws on the first one missing. Callers then reach the
 * slider as the app's own SliderButton type.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.view.SliderButton;

public final class ItemSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the container around the slider, and it is held separately from settingsSlider itself.
   */
  @NonNull
  public final RelativeLayout layoutSlider;

  @NonNull
  public final TextView settingsDesc;

  /**
   * Typed as SliderButton, so callers use its own methods without casting.
   */
  @NonNull
  public final SliderButton settingsSlider;

  @NonNull
  public final TextView settingsTitle;

  private ItemSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout layoutSlider, @NonNull TextView settingsDesc,
      @NonNull SliderButton settingsSlider, @NonNull TextView settingsTitle) {
    this.rootView = rootView;
    this.layoutSlider = layoutSlider;
    this.settingsDesc = settingsDesc;
    this.settingsSlider = settingsSlider;
    this.settingsTitle = settingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, since addView is called on it. Otherwise
   * parent only supplies layout params.
   */
  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its ID.
    int id;
    // Lookups run in this order: layout_slider, settings_desc, settings_slider, settings_title.
    // findChildViewById is generic, so a view under settings_slider that is not a SliderButton
    // throws ClassCastException at the assignment rather than the missing-view error.
    missingId: {
      id = R.id.layout_slider;
      RelativeLayout layoutSlider = ViewBindings.findChildViewById(rootView, id);
      if (layoutSlider == null) {
        break missingId;
      }

      id = R.id.settings_desc;
      TextView settingsDesc = ViewBindings.findChildViewById(rootView, id);
      if (settingsDesc == null) {
        break missingId;
      }

      id = R.id.settings_slider;
      SliderButton settingsSlider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSlider == null) {
        break missingId;
      }

      id = R.id.settings_title;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemSettingsBinding((LinearLayout) rootView, layoutSlider, settingsDesc,
          settingsSlider, settingsTitle);
    }
    // id names the first view not found, because each lookup stores its ID before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the slider button layout, whose LinearLayout root holds one required ImageView. bind looks
 * that image up by id and reuses the root itself as inflateSliderRoot, so inflateSliderRoot and
 * getRoot return the same object. inflate follows the same inflate-then-bind path as the other
 * bindings.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class ViewSliderbuttonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView inflateSliderButton;

  /**
   * Set from the root view, not from a lookup, so it is the same instance as rootView.
   */
  @NonNull
  public final LinearLayout inflateSliderRoot;

  private ViewSliderbuttonBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView inflateSliderButton, @NonNull LinearLayout inflateSliderRoot) {
    this.rootView = rootView;
    this.inflateSliderButton = inflateSliderButton;
    this.inflateSliderRoot = inflateSliderRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSliderbuttonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSliderbuttonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; attachToParent decides the addView call below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_sliderbutton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSliderbuttonBinding bind(@NonNull View rootView) {
    int id;
    // Only the image lookup can fail here. If it does, id still holds R.id.inflate_slider_button
    // and the exception names that id.
    missingId: {
      id = R.id.inflate_slider_button;
      ImageView inflateSliderButton = ViewBindings.findChildViewById(rootView, id);
      if (inflateSliderButton == null) {
        break missingId;
      }

      // findChildViewById looks only below the root, so the root is cast directly. A root that is
      // not a LinearLayout throws ClassCastException.
      LinearLayout inflateSliderRoot = (LinearLayout) rootView;

      return new ViewSliderbuttonBinding((LinearLayout) rootView, inflateSliderButton,
          inflateSliderRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

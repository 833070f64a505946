/*
 * Binds the item_country_name layout, a LinearLayout root with one ImageView and one TextView.
 * bind resolves the image first and the text second, each by id, and throws a NullPointerException
 * naming the first one absent. inflate reaches bind through a detached inflation that may then be
 * added to a parent.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class ItemCountryNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView countryFlagImg;

  @NonNull
  public final TextView countryNameTxt;

  /**
   * Private; bind is the only caller and passes views it has already found.
   */
  private ItemCountryNameBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView countryFlagImg, @NonNull TextView countryNameTxt) {
    this.rootView = rootView;
    this.countryFlagImg = countryFlagImg;
    this.countryNameTxt = countryNameTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCountryNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCountryNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_country_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCountryNameBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If both ids are absent, the break at the first lookup means the message names
    // country_flag_img only.
    missingId: {
      id = R.id.country_flag_img;
      ImageView countryFlagImg = ViewBindings.findChildViewById(rootView, id);
      if (countryFlagImg == null) {
        break missingId;
      }

      id = R.id.country_name_txt;
      TextView countryNameTxt = ViewBindings.findChildViewById(rootView, id);
      if (countryNameTxt == null) {
        break missingId;
      }

      // The root cast runs last, so a root of another type raises ClassCastException even though
      // both children were found.
      return new ItemCountryNameBinding((LinearLayout) rootView, countryFlagImg, countryNameTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

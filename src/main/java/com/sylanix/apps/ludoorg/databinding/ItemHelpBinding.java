/*
 * Binds the item_help layout: a LinearLayout root, two nested LinearLayouts, four ImageViews and
 * four TextViews, with images and texts numbered for steps one to three. Callers inflate the
 * layout or hand an existing tree to bind, which looks up all ten children in a fixed order and
 * builds the binding only when each one is present. Fields are final and public, so the views are
 * read straight off the object and cannot be swapped later.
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

public final class ItemHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout containerHelpItem;

  @NonNull
  public final LinearLayout headerFragmentHelp;

  @NonNull
  public final ImageView imgDropDownIcon;

  @NonNull
  public final ImageView imgStep1;

  @NonNull
  public final ImageView imgStep2;

  @NonNull
  public final ImageView imgStep3;

  @NonNull
  public final TextView txtHelpTitle;

  @NonNull
  public final TextView txtStep1;

  @NonNull
  public final TextView txtStep2;

  @NonNull
  public final TextView txtStep3;

  /**
   * Argument order matches bind's lookup order, and all ten arguments are required non-null views.
   */
  private ItemHelpBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout containerHelpItem, @NonNull LinearLayout headerFragmentHelp,
      @NonNull ImageView imgDropDownIcon, @NonNull ImageView imgStep1, @NonNull ImageView imgStep2,
      @NonNull ImageView imgStep3, @NonNull TextView txtHelpTitle, @NonNull TextView txtStep1,
      @NonNull TextView txtStep2, @NonNull TextView txtStep3) {
    this.rootView = rootView;
    this.containerHelpItem = containerHelpItem;
    this.headerFragmentHelp = headerFragmentHelp;
    this.imgDropDownIcon = imgDropDownIcon;
    this.imgStep1 = imgStep1;
    this.imgStep2 = imgStep2;
    this.imgStep3 = imgStep3;
    this.txtHelpTitle = txtHelpTitle;
    this.txtStep1 = txtStep1;
    this.txtStep2 = txtStep2;
    this.txtStep3 = txtStep3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from the XML are dropped, because there is no
    // container to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false means the returned view is the layout root that bind
    // needs. When attachToParent is true, the root is added to parent next, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.item_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHelpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The ten lookups run in order and the first null ends them. For example, a tree lacking
    // img_step_2 passes four lookups, fails the fifth and reports img_step_2, leaving img_step_3
    // and the text views unchecked.
    missingId: {
      id = R.id.container_help_item;
      LinearLayout containerHelpItem = ViewBindings.findChildViewById(rootView, id);
      if (containerHelpItem == null) {
        break missingId;
      }

      id = R.id.header_fragment_help;
      LinearLayout headerFragmentHelp = ViewBindings.findChildViewById(rootView, id);
      if (headerFragmentHelp == null) {
        break missingId;
      }

      id = R.id.img_drop_down_icon;
      ImageView imgDropDownIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgDropDownIcon == null) {
        break missingId;
      }

      id = R.id.img_step_1;
      ImageView imgStep1 = ViewBindings.findChildViewById(rootView, id);
      if (imgStep1 == null) {
        break missingId;
      }

      id = R.id.img_step_2;
      ImageView imgStep2 = ViewBindings.findChildViewById(rootView, id);
      if (imgStep2 == null) {
        break missingId;
      }

      id = R.id.img_step_3;
      ImageView imgStep3 = ViewBindings.findChildViewById(rootView, id);
      if (imgStep3 == null) {
        break missingId;
      }

      id = R.id.txt_help_title;
      TextView txtHelpTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtHelpTitle == null) {
        break missingId;
      }

      id = R.id.txt_step_1;
      TextView txtStep1 = ViewBindings.findChildViewById(rootView, id);
      if (txtStep1 == null) {
        break missingId;
      }

      id = R.id.txt_step_2;
      TextView txtStep2 = ViewBindings.findChildViewById(rootView, id);
      if (txtStep2 == null) {
        break missingId;
      }

      id = R.id.txt_step_3;
      TextView txtStep3 = ViewBindings.findChildViewById(rootView, id);
      if (txtStep3 == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new ItemHelpBinding((LinearLayout) rootView, containerHelpItem, headerFragmentHelp,
          imgDropDownIcon, imgStep1, imgStep2, imgStep3, txtHelpTitle, txtStep1, txtStep2, txtStep3);
    }
    // getResourceName gives the package, type and entry name, so the message names the exact
    // missing view rather than a bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

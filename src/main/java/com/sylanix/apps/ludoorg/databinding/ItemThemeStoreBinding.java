/*
 * Binds the theme store item layout to typed view references. inflate builds the view tree from
 * R.layout.item_theme_store and hands its root to bind. bind works on any already inflated view of
 * this layout: it looks up each required child by ID and packs them, with the root, into one
 * immutable holder. A missing child stops the lookup at the first gap and ends in a
 * NullPointerException naming that ID, so a returned holder never has a null field.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class ItemThemeStoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnThemeDownload;

  @NonNull
  public final Button btnThemeRemove;

  @NonNull
  public final ImageView imgThemeScreen1;

  @NonNull
  public final ImageView imgThemeScreen2;

  @NonNull
  public final ImageView imgThemeScreen3;

  @NonNull
  public final ImageView imgThemeThumbnail;

  @NonNull
  public final LinearLayout rootItemThemeStore;

  @NonNull
  public final TextView txtThemeDesc;

  @NonNull
  public final TextView txtThemeSize;

  @NonNull
  public final TextView txtThemeTitle;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private ItemThemeStoreBinding(@NonNull LinearLayout rootView, @NonNull Button btnThemeDownload,
      @NonNull Button btnThemeRemove, @NonNull ImageView imgThemeScreen1,
      @NonNull ImageView imgThemeScreen2, @NonNull ImageView imgThemeScreen3,
      @NonNull ImageView imgThemeThumbnail, @NonNull LinearLayout rootItemThemeStore,
      @NonNull TextView txtThemeDesc, @NonNull TextView txtThemeSize,
      @NonNull TextView txtThemeTitle) {
    this.rootView = rootView;
    this.btnThemeDownload = btnThemeDownload;
    this.btnThemeRemove = btnThemeRemove;
    this.imgThemeScreen1 = imgThemeScreen1;
    this.imgThemeScreen2 = imgThemeScreen2;
    this.imgThemeScreen3 = imgThemeScreen3;
    this.imgThemeThumbnail = imgThemeThumbnail;
    this.rootItemThemeStore = rootItemThemeStore;
    this.txtThemeDesc = txtThemeDesc;
    this.txtThemeSize = txtThemeSize;
    this.txtThemeTitle = txtThemeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemThemeStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from the XML are not turned into layout
    // parameters, and the view is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemThemeStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching, because an attaching inflate returns the
    // parent rather than this layout's root; the attach is done below through addView, which needs
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_theme_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThemeStoreBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes id before searching, so a break out of this labeled block leaves the
    // unfound ID in id. For example, if btn_theme_download is found but btn_theme_remove is not,
    // the second check breaks with id equal to R.id.btn_theme_remove, and the message names that
    // view.
    missingId: {
      id = R.id.btn_theme_download;
      Button btnThemeDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeDownload == null) {
        break missingId;
      }

      id = R.id.btn_theme_remove;
      Button btnThemeRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeRemove == null) {
        break missingId;
      }

      id = R.id.img_theme_screen1;
      ImageView imgThemeScreen1 = ViewBindings.findChildViewById(rootView, id);
      if (imgThemeScreen1 == null) {
        break missingId;
      }

      id = R.id.img_theme_screen2;
      ImageView imgThemeScreen2 = ViewBindings.findChildViewById(rootView, id);
      if (imgThemeScreen2 == null) {
        break missingId;
      }

      id = R.id.img_theme_screen3;
      ImageView imgThemeScreen3 = ViewBindings.findChildViewById(rootView, id);
      if (imgThemeScreen3 == null) {
        break missingId;
      }

      id = R.id.img_theme_thumbnail;
      ImageView imgThemeThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (imgThemeThumbnail == null) {
        break missingId;
      }

      // The root is cast rather than looked up, since findChildViewById searches only the root's
      // descendants; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout rootItemThemeStore = (LinearLayout) rootView;

      id = R.id.txt_theme_desc;
      TextView txtThemeDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtThemeDesc == null) {
        break missingId;
      }

      id = R.id.txt_theme_size;
      TextView txtThemeSize = ViewBindings.findChildViewById(rootView, id);
      if (txtThemeSize == null) {
        break missingId;
      }

      id = R.id.txt_theme_title;
      TextView txtThemeTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtThemeTitle == null) {
        break missingId;
      }

      return new ItemThemeStoreBinding((LinearLayout) rootView, btnThemeDownload, btnThemeRemove,
          imgThemeScreen1, imgThemeScreen2, imgThemeScreen3, imgThemeThumbnail, rootItemThemeStore,
          txtThemeDesc, txtThemeSize, txtThemeTitle);
    }
    // Reached only through a break, because every successful path returns inside the block;
    // getResourceName turns the int ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

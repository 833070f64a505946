/*
 * Inflates or wraps the dialog_theme_store layout and resolves seven child views plus the root
 * into final fields. These include a RecyclerView, a ProgressBar with a TextView, and a title.
 * Both inflate overloads call bind, which checks each child id in order and returns a complete
 * binding or throws, naming the first missing id. themeStoreRootLayout is not looked up: it is the
 * root itself, so it and getRoot return the same RelativeLayout.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogThemeStoreBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout containerDialog;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final TextView progressBarText;

  @NonNull
  public final ProgressBar progressBarThemeStore;

  @NonNull
  public final RecyclerView themeStoreListView;

  /**
   * The same object as rootView, exposed as a public field as well as through getRoot.
   */
  @NonNull
  public final RelativeLayout themeStoreRootLayout;

  @NonNull
  public final TextView txtTitleThemeStore;

  private DialogThemeStoreBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull LinearLayout containerDialog, @NonNull ImageView dialogBgImg,
      @NonNull TextView progressBarText, @NonNull ProgressBar progressBarThemeStore,
      @NonNull RecyclerView themeStoreListView, @NonNull RelativeLayout themeStoreRootLayout,
      @NonNull TextView txtTitleThemeStore) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.containerDialog = containerDialog;
    this.dialogBgImg = dialogBgImg;
    this.progressBarText = progressBarText;
    this.progressBarThemeStore = progressBarThemeStore;
    this.themeStoreListView = themeStoreListView;
    this.themeStoreRootLayout = themeStoreRootLayout;
    this.txtTitleThemeStore = txtTitleThemeStore;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogThemeStoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogThemeStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. The branch below adds the root to parent, which must then be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_theme_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogThemeStoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so that the throw after the block can report which view was
    // missing.
    missingId: {
      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.container_dialog;
      LinearLayout containerDialog = ViewBindings.findChildViewById(rootView, id);
      if (containerDialog == null) {
        break missingId;
      }

      id = R.id.dialog_bg_img;
      ImageView dialogBgImg = ViewBindings.findChildViewById(rootView, id);
      if (dialogBgImg == null) {
        break missingId;
      }

      id = R.id.progress_bar_text;
      TextView progressBarText = ViewBindings.findChildViewById(rootView, id);
      if (progressBarText == null) {
        break missingId;
      }

      id = R.id.progress_bar_theme_store;
      ProgressBar progressBarThemeStore = ViewBindings.findChildViewById(rootView, id);
      if (progressBarThemeStore == null) {
        break missingId;
      }

      id = R.id.theme_store_list_view;
      RecyclerView themeStoreListView = ViewBindings.findChildViewById(rootView, id);
      if (themeStoreListView == null) {
        break missingId;
      }

      // There is no lookup or null check here, because findChildViewById searches only below the
      // root, so the root is taken directly. id still holds R.id.theme_store_list_view, but it is
      // overwritten before the next break can happen.
      RelativeLayout themeStoreRootLayout = (RelativeLayout) rootView;

      id = R.id.txt_title_theme_store;
      TextView txtTitleThemeStore = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleThemeStore == null) {
        break missingId;
      }

      // The root is cast twice, here and above. A root that is not a RelativeLayout fails at the
      // earlier cast, before txt_title_theme_store is checked.
      return new DialogThemeStoreBinding((RelativeLayout) rootView, closeBtn, containerDialog,
          dialogBgImg, progressBarText, progressBarThemeStore, themeStoreListView,
          themeStoreRootLayout, txtTitleThemeStore);
    }
    // Reached only by break. For example, when progress_bar_text is absent after the first three
    // lookups pass, the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the help layout, a LinearLayout root with one RecyclerView child, to typed fields through
 * inflate and bind. bind fails with a NullPointerException naming help_rv when that child is
 * absent.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class LayoutHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind sets both from one cast of the root.
   */
  @NonNull
  public final LinearLayout helpLayoutRootView;

  @NonNull
  public final RecyclerView helpRv;

  private LayoutHelpBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout helpLayoutRootView, @NonNull RecyclerView helpRv) {
    this.rootView = rootView;
    this.helpLayoutRootView = helpLayoutRootView;
    this.helpRv = helpRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so that bind receives this layout's root; attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHelpBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any id is assigned, but only the help_rv lookup can break out, and
      // id is set just before it, so id always holds a real ID when the message is built.
      LinearLayout helpLayoutRootView = (LinearLayout) rootView;

      id = R.id.help_rv;
      RecyclerView helpRv = ViewBindings.findChildViewById(rootView, id);
      if (helpRv == null) {
        break missingId;
      }

      return new LayoutHelpBinding((LinearLayout) rootView, helpLayoutRootView, helpRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

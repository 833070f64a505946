/*
 * Holds the views of dialog_avatar_selection. bind checks that the grid_avatars child exists under
 * the given root and wraps the root and the grid together. Each inflate overload inflates the
 * layout and passes its root to bind.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

/**
 * Binding for dialog_avatar_selection, the avatar picker of EditPlayerDialog: one required grid.
 */
public final class DialogAvatarSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridView gridAvatars;

  private DialogAvatarSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull GridView gridAvatars) {
    this.rootView = rootView;
    this.gridAvatars = gridAvatars;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAvatarSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAvatarSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind receives the layout root.
    View root = inflater.inflate(R.layout.dialog_avatar_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAvatarSelectionBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is left through break when the grid is missing, so the only way past it is
    // the exception below.
    missingId: {
      id = R.id.grid_avatars;
      GridView gridAvatars = ViewBindings.findChildViewById(rootView, id);
      if (gridAvatars == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogAvatarSelectionBinding((LinearLayout) rootView, gridAvatars);
    }
    // The message names the missing view by its full resource name, such as
    // package:id/grid_avatars, rather than by its integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

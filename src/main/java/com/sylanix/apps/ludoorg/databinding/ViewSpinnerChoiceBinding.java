/*
 * Binds a layout whose whole tree is a single CheckedTextView, so nothing is looked up. bind
 * checks the root for null, casts it, and stores it both as the root and as text1. inflate follows
 * the same inflate-then-bind path as the other bindings.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sylanix.apps.ludoorg.R;

public final class ViewSpinnerChoiceBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  /**
   * Same instance as rootView, filled by the cast in bind.
   */
  @NonNull
  public final CheckedTextView text1;

  private ViewSpinnerChoiceBinding(@NonNull CheckedTextView rootView,
      @NonNull CheckedTextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public CheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSpinnerChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSpinnerChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_spinner_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSpinnerChoiceBinding bind(@NonNull View rootView) {
    // Needed because casting null succeeds in Java. Without this check, a binding with null fields
    // would be built despite the @NonNull annotations.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here. This cast is the only check on the
    // layout's shape.
    CheckedTextView text1 = (CheckedTextView) rootView;

    return new ViewSpinnerChoiceBinding((CheckedTextView) rootView, text1);
  }
}

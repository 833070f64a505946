/*
 * Gives typed access to the three required buttons of the test layout, whose root is a
 * ConstraintLayout. inflate builds the layout and passes its root to bind, which finds each button
 * by id. bind stops at the first missing button and throws with that id's resource name; otherwise
 * it builds the binding with all fields non-null.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class LayoutTestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button testBtn;

  @NonNull
  public final Button testBtnSendGuest;

  @NonNull
  public final Button testBtnSendHost;

  private LayoutTestBinding(@NonNull ConstraintLayout rootView, @NonNull Button testBtn,
      @NonNull Button testBtnSendGuest, @NonNull Button testBtnSendHost) {
    this.rootView = rootView;
    this.testBtn = testBtn;
    this.testBtnSendGuest = testBtnSendGuest;
    this.testBtnSendHost = testBtnSendHost;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTestBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and its XML layout attributes are not
    // resolved against a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is supplied only for layout params; attaching is done separately so that bind
    // receives the inflated root and not parent.
    View root = inflater.inflate(R.layout.layout_test, parent, false);
    // When this is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTestBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out here with id still naming the absent button. For example, a
    // layout without test_btn_send_host produces a message ending in that id's resource name.
    missingId: {
      id = R.id.test_btn;
      Button testBtn = ViewBindings.findChildViewById(rootView, id);
      if (testBtn == null) {
        break missingId;
      }

      id = R.id.test_btn_send_guest;
      Button testBtnSendGuest = ViewBindings.findChildViewById(rootView, id);
      if (testBtnSendGuest == null) {
        break missingId;
      }

      id = R.id.test_btn_send_host;
      Button testBtnSendHost = ViewBindings.findChildViewById(rootView, id);
      if (testBtnSendHost == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout and throws ClassCastException otherwise;
      // the root is never checked against an id.
      return new LayoutTestBinding((ConstraintLayout) rootView, testBtn, testBtnSendGuest,
          testBtnSendHost);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates or wraps the dialog_registration_home layout and resolves thirteen child views plus the
 * root into final fields, so callers reach each widget without their own lookups. Both inflate
 * overloads end in bind. bind checks each required id in a fixed order and builds the binding only
 * when all of them are found; otherwise it throws, naming the first id that failed. The view under
 * container_anonymous_login_screen goes to DialogRegistrationAnonymousBinding.bind and is kept as
 * a nested binding rather than as a raw view. The root stays private and is exposed only through
 * getRoot.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.login.widget.LoginButton;
import com.sylanix.apps.ludoorg.R;

public final class DialogRegistrationHomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView acceptBtn;

  @NonNull
  public final LinearLayout anonymousContainer;

  @NonNull
  public final Button anonymousLoginBtn;

  @NonNull
  public final ImageView closeBtn;

  /**
   * Holds a DialogRegistrationAnonymousBinding built from the view found under
   * container_anonymous_login_screen, not that view itself.
   */
  @NonNull
  public final DialogRegistrationAnonymousBinding containerAnonymousLoginScreen;

  @NonNull
  public final TextView declineBtn;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final LoginButton fbLoginBtn;

  @NonNull
  public final LinearLayout registrationContainer;

  @NonNull
  public final TextView txtGeneralDialogMessage;

  @NonNull
  public final TextView txtGeneralDialogSub;

  @NonNull
  public final TextView txtGeneralDialogTitle;

  @NonNull
  public final ViewFlipper viewFlipper;

  /**
   * Private, so the only caller is bind, which runs this only after every lookup returned a
   * non-null view.
   */
  private DialogRegistrationHomeBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView acceptBtn, @NonNull LinearLayout anonymousContainer,
      @NonNull Button anonymousLoginBtn, @NonNull ImageView closeBtn,
      @NonNull DialogRegistrationAnonymousBinding containerAnonymousLoginScreen,
      @NonNull TextView declineBtn, @NonNull ImageView dialogBgImg, @NonNull LoginButton fbLoginBtn,
      @NonNull LinearLayout registrationContainer, @NonNull TextView txtGeneralDialogMessage,
      @NonNull TextView txtGeneralDialogSub, @NonNull TextView txtGeneralDialogTitle,
      @NonNull ViewFlipper viewFlipper) {
    this.rootView = rootView;
    this.acceptBtn = acceptBtn;
    this.anonymousContainer = anonymousContainer;
    this.anonymousLoginBtn = anonymousLoginBtn;
    this.closeBtn = closeBtn;
    this.containerAnonymousLoginScreen = containerAnonymousLoginScreen;
    this.declineBtn = declineBtn;
    this.dialogBgImg = dialogBgImg;
    this.fbLoginBtn = fbLoginBtn;
    this.registrationContainer = registrationContainer;
    this.txtGeneralDialogMessage = txtGeneralDialogMessage;
    this.txtGeneralDialogSub = txtGeneralDialogSub;
    this.txtGeneralDialogTitle = txtGeneralDialogTitle;
    this.viewFlipper = viewFlipper;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegistrationHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegistrationHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater only takes layout parameters from parent, and
    // attaching happens at most once, in the branch below.
    View root = inflater.inflate(R.layout.dialog_registration_home, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly. The one-argument inflate always passes false.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing id throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static DialogRegistrationHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labeled block to the throw below. Because id is
    // assigned just before each lookup, it still holds the failing id when the block is left.
    missingId: {
      id = R.id.accept_btn;
      // findChildViewById searches the root's descendants, not the root itself. Its result is
      // assigned to the declared type, so a view of another class under this id fails with
      // ClassCastException.
      TextView acceptBtn = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtn == null) {
        break missingId;
      }

      id = R.id.anonymous_container;
      LinearLayout anonymousContainer = ViewBindings.findChildViewById(rootView, id);
      if (anonymousContainer == null) {
        break missingId;
      }

      id = R.id.anonymous_login_btn;
      Button anonymousLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (anonymousLoginBtn == null) {
        break missingId;
      }

      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.container_anonymous_login_screen;
      // The result is found as a plain View because only the nested binding is stored. It is
      // passed to that binding's bind before any later id is checked.
      View containerAnonymousLoginScreen = ViewBindings.findChildViewById(rootView, id);
      if (containerAnonymousLoginScreen == null) {
        break missingId;
      }
      DialogRegistrationAnonymousBinding binding_containerAnonymousLoginScreen = DialogRegistrationAnonymousBinding.bind(containerAnonymousLoginScreen);

      id = R.id.decline_btn;
      TextView declineBtn = ViewBindings.findChildViewById(rootView, id);
      if (declineBtn == null) {
        break missingId;
      }

      id = R.id.dialog_bg_img;
      ImageView dialogBgImg = ViewBindings.findChildViewById(rootView, id);
      if (dialogBgImg == null) {
        break missingId;
      }

      id = R.id.fb_login_btn;
      LoginButton fbLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (fbLoginBtn == null) {
        break missingId;
      }

      id = R.id.registration_container;
      LinearLayout registrationContainer = ViewBindings.findChildViewById(rootView, id);
      if (registrationContainer == null) {
        break missingId;
      }

      id = R.id.txt_general_dialog_message;
      TextView txtGeneralDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtGeneralDialogMessage == null) {
        break missingId;
      }

      id = R.id.txt_general_dialog_sub;
      TextView txtGeneralDialogSub = ViewBindings.findChildViewById(rootView, id);
      if (txtGeneralDialogSub == null) {
        break missingId;
      }

      id = R.id.txt_general_dialog_title;
      TextView txtGeneralDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtGeneralDialogTitle == null) {
        break missingId;
      }

      id = R.id.view_flipper;
      ViewFlipper viewFlipper = ViewBindings.findChildViewById(rootView, id);
      if (viewFlipper == null) {
        break missingId;
      }

      // The cast requires the root given to bind to be a RelativeLayout; any other root type fails
      // here even when every child id was found.
      return new DialogRegistrationHomeBinding((RelativeLayout) rootView, acceptBtn,
          anonymousContainer, anonymousLoginBtn, closeBtn, binding_containerAnonymousLoginScreen,
          declineBtn, dialogBgImg, fbLoginBtn, registrationContainer, txtGeneralDialogMessage,
          txtGeneralDialogSub, txtGeneralDialogTitle, viewFlipper);
    }
    // This is reached only by break. For example, if fb_login_btn is absent, the seven earlier
    // lookups succeed, id holds R.id.fb_login_btn, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

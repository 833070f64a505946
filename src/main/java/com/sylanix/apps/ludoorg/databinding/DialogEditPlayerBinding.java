/*
 * Binds the inflated dialog_edit_player layout: a name field, a country auto-complete field,
 * profile and edit-profile images, a register button, a validation text, a title, a close image
 * and a background image, together with a registration container. The inflate overloads build the
 * view tree and pass it to bind. bind checks that each of the ten child views exists before
 * constructing the binding, and the constructor stores them in final fields. Callers then read the
 * views straight from those fields and get the root from getRoot.
 */
package com.sylanix.apps.ludoorg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

/**
 * A view binding class for the views in layout/dialog_edit_player.xml.
 */
public final class DialogEditPlayerBinding implements ViewBinding {
  /**
   * Declared private and returned by getRoot; the cast in bind means the layout root must be a
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  /**
   * Typed as AutoCompleteTextView rather than a plain EditText, so a caller can attach an adapter
   * of suggestions to it.
   */
  @NonNull
  public final AutoCompleteTextView countryEditText;

  @NonNull
  public final ImageView dialogBgImg;

  @NonNull
  public final ImageView editProfileImg;

  @NonNull
  public final EditText playerNameEditText;

  @NonNull
  public final ImageView profileImg;

  @NonNull
  public final Button registerBtn;

  @NonNull
  public final LinearLayout registrationContainer;

  @NonNull
  public final TextView txtGeneralDialogTitle;

  @NonNull
  public final TextView validationTxt;

  private DialogEditPlayerBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull AutoCompleteTextView countryEditText, @NonNull ImageView dialogBgImg,
      @NonNull ImageView editProfileImg, @NonNull EditText playerNameEditText,
      @NonNull ImageView profileImg, @NonNull Button registerBtn,
      @NonNull LinearLayout registrationContainer, @NonNull TextView txtGeneralDialogTitle,
      @NonNull TextView validationTxt) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.countryEditText = countryEditText;
    this.dialogBgImg = dialogBgImg;
    this.editProfileImg = editProfileImg;
    this.playerNameEditText = playerNameEditText;
    this.profileImg = profileImg;
    this.registerBtn = registerBtn;
    this.registrationContainer = registrationContainer;
    this.txtGeneralDialogTitle = txtGeneralDialogTitle;
    this.validationTxt = validationTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attachment, leaving the caller to place the
    // returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the inflater returns the layout root rather than the
    // parent; with a non-null parent the root still receives layout params matching that parent's
    // type.
    View root = inflater.inflate(R.layout.dialog_edit_player, parent, false);
    if (attachToParent) {
      // Manual attach path; passing attachToParent true with a null parent throws a
      // NullPointerException from this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditPlayerBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the throw below, so a partly filled binding is
    // never returned.
    missingId: {
      // Each lookup first stores its ID in id, so the error path can name exactly the first view
      // that was not found; the checks follow the order in which the fields are declared.
      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.country_edit_text;
      AutoCompleteTextView countryEditText = ViewBindings.findChildViewById(rootView, id);
      if (countryEditText == null) {
        break missingId;
      }

      id = R.id.dialog_bg_img;
      ImageView dialogBgImg = ViewBindings.findChildViewById(rootView, id);
      if (dialogBgImg == null) {
        break missingId;
      }

      id = R.id.edit_profile_img;
      ImageView editProfileImg = ViewBindings.findChildViewById(rootView, id);
      if (editProfileImg == null) {
        break missingId;
      }

      id = R.id.player_name_edit_text;
      EditText playerNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (playerNameEditText == null) {
        break missingId;
      }

      id = R.id.profile_img;
      ImageView profileImg = ViewBindings.findChildViewById(rootView, id);
      if (profileImg == null) {
        break missingId;
      }

      id = R.id.register_btn;
      Button registerBtn = ViewBindings.findChildViewById(rootView, id);
      if (registerBtn == null) {
        break missingId;
      }

      id = R.id.registration_container;
      LinearLayout registrationContainer = ViewBindings.findChildViewById(rootView, id);
      if (registrationContainer == null) {
        break missingId;
      }

      id = R.id.txt_general_dialog_title;
      TextView txtGeneralDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtGeneralDialogTitle == null) {
        break missingId;
      }

      id = R.id.validation_txt;
      TextView validationTxt = ViewBindings.findChildViewById(rootView, id);
      if (validationTxt == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with a ClassCastException even when all ten
      // views were found.
      return new DialogEditPlayerBinding((RelativeLayout) rootView, closeBtn, countryEditText,
          dialogBgImg, editProfileImg, playerNameEditText, profileImg, registerBtn,
          registrationContainer, txtGeneralDialogTitle, validationTxt);
    }
    // Example: with close_btn and country_edit_text present but dialog_bg_img absent, id is
    // R.id.dialog_bg_img, and getResourceName yields a name ending in id/dialog_bg_img that is
    // appended to the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

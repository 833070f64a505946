/*
 * Holds final, typed references to the views of the dialog_registration_anonymous layout, whose
 * root is a LinearLayout rather than a RelativeLayout. The views are an AutoCompleteTextView for
 * the country, an EditText for the player name, two profile images, a register button and a
 * validation text. inflate creates the tree and passes it to bind. bind looks up the six children
 * in turn and throws naming the first id it cannot find, or else builds the binding.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylanix.apps.ludoorg.R;

public final class DialogRegistrationAnonymousBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts this layout's root to that class, unlike the
   * RelativeLayout roots of the other dialog bindings.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AutoCompleteTextView countryEditText;

  @NonNull
  public final ImageView editProfileImg;

  @NonNull
  public final EditText playerNameEditText;

  @NonNull
  public final ImageView profileImg;

  @NonNull
  public final Button registerBtn;

  @NonNull
  public final TextView validationTxt;

  /**
   * Private; reached only from bind after every lookup succeeded, so each field is non-null.
   */
  private DialogRegistrationAnonymousBinding(@NonNull LinearLayout rootView,
      @NonNull AutoCompleteTextView countryEditText, @NonNull ImageView editProfileImg,
      @NonNull EditText playerNameEditText, @NonNull ImageView profileImg,
      @NonNull Button registerBtn, @NonNull TextView validationTxt) {
    this.rootView = rootView;
    this.countryEditText = countryEditText;
    this.editProfileImg = editProfileImg;
    this.playerNameEditText = playerNameEditText;
    this.profileImg = profileImg;
    this.registerBtn = registerBtn;
    this.validationTxt = validationTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegistrationAnonymousBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned without container layout params and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegistrationAnonymousBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, supplies layout params only; the attachment is done below if requested.
    View root = inflater.inflate(R.layout.dialog_registration_anonymous, parent, false);
    // A true attachToParent needs a non-null parent, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a LinearLayout and whose children include all six ids.
   */
  @NonNull
  public static DialogRegistrationAnonymousBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the id of the current lookup, so a break leaves it naming the view that failed. If
    // country_edit_text resolves but edit_profile_img does not, the exception names
    // edit_profile_img and the remaining four lookups are skipped.
    missingId: {
      id = R.id.country_edit_text;
      // A view under this id of a class other than AutoCompleteTextView fails with
      // ClassCastException here instead of returning null.
      AutoCompleteTextView countryEditText = ViewBindings.findChildViewById(rootView, id);
      if (countryEditText == null) {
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

      id = R.id.validation_txt;
      TextView validationTxt = ViewBindings.findChildViewById(rootView, id);
      if (validationTxt == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the root is any other class.
      return new DialogRegistrationAnonymousBinding((LinearLayout) rootView, countryEditText,
          editProfileImg, playerNameEditText, profileImg, registerBtn, validationTxt);
    }
    // Converts the failing id into its package:id/entry resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

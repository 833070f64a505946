/*
 * A reusable message dialog whose layout is chosen each time it is used. init inflates one of
 * three layouts for a DialogType, caches its title, message, button and text-box views in fields,
 * and sets that layout as the content. The setters and the show and hide methods then act on those
 * cached views, so they must be called after init and only for views the chosen type has. Calling
 * init again swaps a new layout into the same dialog, which is why init restores cancelability and
 * resets the page index.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sylanix.apps.ludoorg.R;

public class StandardDialog extends Dialog {

    private TextView negativeButton;
    private TextView positiveButton;
    private TextView neutralButton;
    private TextView titleText;
    private TextView messageText;
    /**
     * Assigned only by Alert_2_Textbox; getInputText and getInputTextBox rely on it.
     */
    private EditText textBox;

    /**
     * Public counter that init puts back to 0 each time it sets a layout.
     */
    public int pageIndex = 0;

    /**
     * Records that Alert_0 turned cancelling off, so the next init turns it back on.
     */
    private boolean cancelOffByAlert0 = false;

    public enum DialogType {
        Alert_3,
        Alert_2,
        Alert_1,
        Alert_2_Textbox,
        Alert_0
    }

    public StandardDialog(Activity activity) {
        super(activity);
        // Done in the constructor because window features must be requested before init sets any
        // content; the transparent background lets the layout's own shape show.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public String getInputText() {
        return textBox.getText().toString();
    }

    public EditText getInputTextBox() {
        return textBox;
    }

    /**
     * INVISIBLE keeps the button's space, unlike the GONE that Alert_1 uses; showNegativeButton
     * undoes it.
     */
    public void hideNegativeButton() {
        negativeButton.setVisibility(View.INVISIBLE);
    }

    public void init(DialogType dialogType, String title, String message) {

        LayoutInflater li = getLayoutInflater();
        View view = null;

        // Example: init(Alert_0, ...) makes the dialog non-cancelable; a later init(Alert_1, ...)
        // sees the flag, sets cancelable back to true and clears the flag before inflating.
        if (cancelOffByAlert0) {
            this.setCancelable(true);
            cancelOffByAlert0 = false;
        }

        switch (dialogType) {

            case Alert_3:
                view = li.inflate(R.layout.dialog_std_3_btns, null);
                positiveButton = (TextView) view.findViewById(R.id.btn_positive_std_dialog);
                negativeButton = (TextView) view.findViewById(R.id.btn_negative_std_dialog);
                neutralButton = (TextView) view.findViewById(R.id.btn_neutral_std_dialog);
                break;

            case Alert_2:
                view = li.inflate(R.layout.dialog_std_2_btns, null);
                positiveButton = (TextView) view.findViewById(R.id.btn_positive_std_dialog);
                negativeButton = (TextView) view.findViewById(R.id.btn_negative_std_dialog);
                break;

            case Alert_2_Textbox:
                view = li.inflate(R.layout.dialog_std_textbox_2_btns, null);
                positiveButton = (TextView) view.findViewById(R.id.btn_positive_std_dialog);
                negativeButton = (TextView) view.findViewById(R.id.btn_negative_std_dialog);
                textBox = (EditText) view.findViewById(R.id.edit_text_dialog);

                Window window = this.getWindow();
                if (window != null) {
                    // Asks for the soft keyboard to be shown whenever this window gains focus, so
                    // the user can type at once.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                break;

            // Reuses the two-button layout and removes the negative button with GONE, which also
            // frees its space.
            case Alert_1:
                view = li.inflate(R.layout.dialog_std_2_btns, null);
                positiveButton = (TextView) view.findViewById(R.id.btn_positive_std_dialog);
                negativeButton = (TextView) view.findViewById(R.id.btn_negative_std_dialog);
                negativeButton.setVisibility(View.GONE);
                break;

            case Alert_0:
                view = li.inflate(R.layout.dialog_std_2_btns, null);
                positiveButton = (TextView) view.findViewById(R.id.btn_positive_std_dialog);
                // With no buttons and no cancelling, the dialog stays up until code dismisses it
                // or calls init with another type.
                positiveButton.setVisibility(View.GONE);
                negativeButton = (TextView) view.findViewById(R.id.btn_negative_std_dialog);
                negativeButton.setVisibility(View.GONE);
                this.setCancelable(false);
                cancelOffByAlert0 = true;
                break;

            default:
                // do nothing
                break;
        }

        // Every layout inflated above must contain these two ids, because they are looked up after
        // the switch.
        titleText = (TextView) view.findViewById(R.id.txt_title_std_dialog);
        titleText.setText(title);
        messageText = (TextView) view.findViewById(R.id.txt_message_std_dialog);
        messageText.setText(message);

        pageIndex = 0;//reset to Page 0

        setContentView(view);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setNegativeButton(String negativeButtonText, View.OnClickListener negativeButtonClickListener) {
        negativeButton.setText(negativeButtonText);
        negativeButton.setOnClickListener(negativeButtonClickListener);
    }

    /**
     * Call only after init with Alert_3, the one type that assigns neutralButton.
     */
    public void setNeutralButton(String neutralButtonText, View.OnClickListener neutralButtonClickListener) {
        neutralButton.setText(neutralButtonText);
        neutralButton.setOnClickListener(neutralButtonClickListener);
    }

    public void setPositiveButton(String positiveButtonText, View.OnClickListener positiveButtonClickListener) {
        positiveButton.setText(positiveButtonText);
        positiveButton.setOnClickListener(positiveButtonClickListener);
    }

    public void setPositiveButtonText(String positiveButtonText) {
        positiveButton.setText(positiveButtonText);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void showNegativeButton(String negativeButtonText) {
        negativeButton.setText(negativeButtonText);
        negativeButton.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows a dialog where the user types a room to join, with join, cancel and close buttons whose
 * handlers the caller supplies. The constructor prepares the shared image loader and
 * rounded-corner options. onCreate runs on first show: it sets the layout, grabs the text field,
 * asks for the soft keyboard and applies either the bundled background or theme images. The
 * handler setters and setMessage look views up in that layout, so they work only after the dialog
 * is created.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;

public class JoinRoomPopup extends Dialog {

    private final ImageLoader imageLoader;
    private final DisplayImageOptions displayRoundCornerImageOptions;
    /**
     * Public so callers can read the typed room text; it stays null until onCreate runs.
     */
    public EditText roomTextField;
    private final Theme theme;

    public JoinRoomPopup(Context context,Theme theme) {
        super(context);
        this.theme  = theme;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();
        if(!imageLoader.isInited()) {
            imageLoader.init(config);
        }
        int radiusInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getContext().getResources().getDisplayMetrics());
        // No bitmap config is set here, so the loader decodes the background with its default
        // config.
        this.displayRoundCornerImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(radiusInPixels)).build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window dialogWindow = getWindow();
            if(dialogWindow != null) {
                params.copyFrom(dialogWindow.getAttributes());
                double width = getContext().getResources().getDisplayMetrics().widthPixels;
                // Sets the width to 90% of the screen, e.g. 972 px on a 1080 px wide screen.
                // Height and the other attributes are kept from the copied params.
                params.width = (int) (width*0.90);
                dialogWindow.setAttributes(params);
                // Gravity is set through the window after setAttributes, so applying the copied
                // params does not overwrite it.
                dialogWindow.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popup_joinroom);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.roomTextField = (EditText)findViewById(R.id.txt_popup_joinroom);
        Window window = getWindow();
        if (window != null) {
            // Asks for the keyboard to be shown whenever this window gains focus, so the user can
            // type the room at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        ImageView imageView = (ImageView) findViewById(R.id.img_popup_joinroom_bg);
        // Only the themed branch replaces the close icon and button backgrounds; the default theme
        // keeps the layout's own.
        if (theme.isDefault()) {
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, imageView, displayRoundCornerImageOptions);
        } else {
            setBitmapToImageViewSrc(imageView, "bg");
            ImageView closeBtn = (ImageView) findViewById(R.id.btn_popup_joinroom_close);
            setBitmapToImageViewSrc(closeBtn, "btn_close");
            // Join and cancel share one BitmapDrawable decoded from the theme's
            // sole_btn_length_s.png.
            String file = getContext().getFilesDir().getAbsolutePath() + "/" + theme.folderPath + "/sole_btn_length_s.png";
            Drawable main_btn = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeFile(file));
            applyThemeToButton(R.id.btn_popup_joinroom_cancel, main_btn);
            applyThemeToButton(R.id.btn_popup_joinroom_join, main_btn);

            ((TextView)findViewById(R.id.txt_popup_joinroom_title)).setTextColor(theme.colorTextWhite);
            ((TextView)findViewById(R.id.txt_general_joinroom_message)).setTextColor(theme.colorTextWhite);
        }


    }

    /**
     * Like the other setters and setMessage, this looks the view up in the layout set by onCreate,
     * so call it after the dialog is created.
     */
    public void setCloseButton(final View.OnClickListener clickHandler) {
        ImageView closeButton = (ImageView) findViewById(R.id.btn_popup_joinroom_close);
        closeButton.setOnClickListener(clickHandler);
    }
    public void setJoinButtonHandler(final View.OnClickListener clickHandler) {
        Button joinBtn = (Button) findViewById(R.id.btn_popup_joinroom_join);
        joinBtn.setOnClickListener(clickHandler);
    }
    public void setCancelButtonHandler(final View.OnClickListener clickHandler) {
        Button cancelBtn = (Button) findViewById(R.id.btn_popup_joinroom_cancel);
        cancelBtn.setOnClickListener(clickHandler);
    }

    public void setMessage(String message){
    	TextView txtJoinMessage = ((TextView)findViewById(R.id.txt_general_joinroom_message));
    	txtJoinMessage.setText(message);
    }

    private void setBitmapToImageViewSrc(ImageView imageView, String fileName) {
        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
        // view with no image.
        String file = getContext().getFilesDir().getAbsolutePath() + "/" + theme.folderPath + "/" + fileName + ".png";
        Bitmap bmp = BitmapFactory.decodeFile(file);
        imageView.setImageBitmap(bmp);
    }

    private void applyThemeToButton(final int buttonId, final Drawable backgroundDrawable) {
        Button button = (Button) findViewById(buttonId);
        button.setBackgroundDrawable(backgroundDrawable);
        // The theme's light text color goes on both themed buttons, while onCreate gives the title
        // and message the white text color instead.
        button.setTextColor(theme.colorTextLite);
    }
}

/*
 * Shows a dialog for typing a player name. onCreate inflates the layout, exposes its EditText as
 * nameTextField, asks for the soft keyboard to stay visible and skins the background, close
 * button, OK button and title from the theme. Callers set the close and OK click handlers and the
 * title text through setCloseButton, setOKButtonHandler and setMessage, which look views up in the
 * inflated layout and so only work once onCreate has run, for example after show().
 * onWindowFocusChanged sets the window to 90% of the screen width each time focus returns.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Dialog;
import android.content.Context;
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

public class PlayerNamePopup extends Dialog {

    private final DisplayImageOptions displayRoundCornerImageOptions;
    private final ImageLoader imageLoader;
    /**
     * Null until onCreate assigns it; callers read the typed name from it.
     */
    public EditText nameTextField;
    private final Theme theme;

    public PlayerNamePopup(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        // Configures the shared ImageLoader singleton only if nothing has yet; an existing
        // configuration is kept.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }
        // 17dp in pixels, e.g. 51 px at a density of 3.0.
        int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, this.getContext().getResources().getDisplayMetrics());

        displayRoundCornerImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(cornerRadius)).build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = this.getWindow();
            if (window != null) {
                lp.copyFrom(window.getAttributes());

                // 90% of the display width, e.g. 972 px on a 1080 px wide screen; height keeps the
                // copied value.
                lp.width = (int) (this.getContext().getResources().getDisplayMetrics().widthPixels * 0.90);

                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any content is set; Android rejects feature requests once content has
        // been added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popup_player_name);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        nameTextField = findViewById(R.id.txt_popup_player_name);

        Window window = getWindow();
        if (window != null) {
            // Shows the keyboard with the dialog, so the name can be typed at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        ImageView backgroundImageView = (ImageView) findViewById(R.id.img_popup_player_name_bg);
        if (theme.isDefault()) {
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, backgroundImageView, displayRoundCornerImageOptions);
        } else {
            // Non-default themes read bg.png, btn_close.png and sole_btn_length_s.png from
            // <filesDir>/<theme.folderPath>; a missing file decodes to null, leaving that view
            // without its image.
            setBitmapToImageViewSrc(backgroundImageView, "bg");
            setBitmapToImageViewSrc((ImageView) findViewById(R.id.btn_popup_player_name_close), "btn_close");
            String ludoPath = getContext().getFilesDir().getAbsolutePath();
            applyThemeToButton(R.id.btn_popup_player_name, new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeFile(ludoPath + "/" + theme.folderPath + "/sole_btn_length_s.png")));
            TextView popupTitle = (TextView) findViewById(R.id.txt_popup_player_name_title);
            popupTitle.setTextColor(theme.colorTextWhite);
        }
    }

    /**
     * Call only after onCreate; before the layout is set the lookup returns null and setting the
     * listener throws.
     */
    public void setCloseButton(View.OnClickListener listener) {
        ImageView closeBtn = findViewById(R.id.btn_popup_player_name_close);
        closeBtn.setOnClickListener(listener);
    }

    /**
     * Same ordering rule as setCloseButton: the OK button exists only after onCreate.
     */
    public void setOKButtonHandler(View.OnClickListener okButtonClick) {
        Button okButton = findViewById(R.id.btn_popup_player_name);
        okButton.setOnClickListener(okButtonClick);
    }

    /**
     * Replaces the title text; it needs the inflated layout, as setCloseButton does.
     */
    public void setMessage(String message) {
        TextView title = findViewById(R.id.txt_popup_player_name_title);
        title.setText(message);
    }

    private void setBitmapToImageViewSrc(ImageView backgroundImageView, String fileName) {
        String imagePath = getContext().getFilesDir().getAbsolutePath();
        backgroundImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath + "/" + theme.folderPath + "/" + fileName + ".png"));
    }

    /**
     * Accepts any button id despite the parameter name, setting the drawable as background and the
     * theme's lite text colour.
     */
    private void applyThemeToButton(int btn_popup_open_ludo, Drawable bgImage) {
        Button btn = findViewById(btn_popup_open_ludo);
        btn.setBackgroundDrawable(bgImage);
        btn.setTextColor(theme.colorTextLite);
    }
}

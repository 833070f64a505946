/*
 * Shows a themed popup with a chat disclaimer, an agree button and a close button. The caller
 * supplies both click handlers. The constructor prepares the shared image loader and a
 * rounded-corner display option. onCreate builds the layout and applies either the default
 * background image or the theme's files. Once the window gains focus, its width is set to a share
 * of the screen width. The handler setters look up views from the layout, so call them after the
 * dialog has been created, for example after show().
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;

public class ChatDisclaimerPopup extends Dialog {

    private final Theme theme;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions displayRoundCornerImageOptions;

    public ChatDisclaimerPopup(Context context, Theme theme) {
        super(context);
        this.theme = theme;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();

        // A process-wide singleton; it is initialised here only if no other component has already
        // done so.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        // A 17 dp corner radius in pixels, for example 34 px at a density of 2.0. It is used only
        // for the default background image.
        int radiusInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17,//
                getContext().getResources().getDisplayMetrics());

        displayRoundCornerImageOptions = new DisplayImageOptions.Builder()//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .displayer(new RoundedBitmapDisplayer(radiusInPixels))//
                .build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Resizing waits for focus, when the window's attributes are in effect. The width is 90%
        // of the display width, so 1080 px becomes 972.
        if (hasFocus) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = getWindow();
            if (window != null) {
                lp.copyFrom(window.getAttributes());
                double displayW = getContext().getResources()//
                        .getDisplayMetrics().widthPixels;
                lp.width = (int) (displayW * 0.9);
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Requested before super.onCreate and setContentView, because a window accepts feature
        // requests only before it has content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popup_chat_disclaimer);
        // A transparent window background lets the rounded corners of the dialog's background
        // image show without a rectangular frame behind them.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView bgImageView = (ImageView) findViewById(R.id.img_general_dialog_bg);
        if (theme.isDefault()) {

            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, //
                    bgImageView, displayRoundCornerImageOptions);

        } else {
            // Themed images are decoded directly from filesDir/folderPath/<name>.png without the
            // loader, so they do not get rounded corners.
            setBitmapToImageViewSrc(bgImageView, "bg");

            setBitmapToImageViewSrc((ImageView) findViewById(R.id.btn_dialog_close), "btn_close");

            BitmapDrawable buttonBg = new BitmapDrawable(getContext().getResources(), //
                    BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() + //
                            "/" + theme.folderPath + "/sole_btn_length_s.png"));

            applyThemeToButton(R.id.btn_agree, buttonBg);

            TextView titleText = (TextView) findViewById(R.id.txt_dialog_title);
            titleText.setTextColor(theme.colorTextWhite);

            TextView agreeText = (TextView) findViewById(R.id.txt_chat_disclaimer_agree);
            agreeText.setTextColor(theme.colorTextWhite);
        }
    }

    public void setCloseButton(View.OnClickListener clickListener) {
        ImageView btnClose = (ImageView) findViewById(R.id.btn_dialog_close);
        btnClose.setOnClickListener(clickListener);
    }

    public void setAgreeButtonHandler(View.OnClickListener clickListener) {
        Button btnAgree = (Button) findViewById(R.id.btn_agree);
        btnAgree.setOnClickListener(clickListener);
    }

    /**
     * Builds the path as filesDir/folderPath/<imageName>.png. For example, "bg" reads bg.png from
     * the theme folder.
     */
    private void setBitmapToImageViewSrc(ImageView view, String imageName) {
        view.setImageBitmap(BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() + //
                "/" + theme.folderPath + "/" + imageName + ".png"));
    }

    private void applyThemeToButton(int buttonId, Drawable buttonBg) {
        Button button = (Button) findViewById(buttonId);
        button.setBackgroundDrawable(buttonBg);
        button.setTextColor(theme.colorTextLite);
    }
}

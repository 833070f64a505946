/*
 * Shows an exit confirmation dialog with yes, no, close and four promo-app buttons whose click
 * handlers the caller supplies. The constructor prepares the shared image loader and
 * rounded-corner options. onCreate runs on first show and sets the layout, background and theme
 * images. The setters bind handlers to views in that layout, so setYesButton, setNoButton and
 * setPromoAppButton need the dialog already created. The close button plays a tap animation and
 * then forwards the click to the handler from setCloseButton.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;

public class ExitPopup extends Dialog {


    /**
     * Set by setCloseButton and called when the close tap animation ends. It must be set before
     * the close button is tapped, because it is invoked without a null check.
     */
    private View.OnClickListener closeButtonListener;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions roundedCornerOption;
    private final Theme theme;

    public ExitPopup(Activity activity, Theme theme) {
        super(activity);
        this.theme = theme;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }
        // 17 dp in pixels for the rounded corners, truncated; 51 px at a density of 3.0.
        int radiusInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getContext().getResources().getDisplayMetrics());
        roundedCornerOption = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(radiusInPixels)).bitmapConfig(Bitmap.Config
            .RGB_565).build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the width changes, to 90% of the screen (972 px on a 1080 px wide screen). Height
        // keeps its current value because the other attributes are copied first.
        if (hasFocus) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                params.copyFrom(dialogWindow.getAttributes());
                double width = getContext().getResources().getDisplayMetrics().widthPixels;
                params.width = (int)((width*0.90));
                params.gravity = Gravity.CENTER;
                dialogWindow.setAttributes(params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popup_exit);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imageView = (ImageView) findViewById(R.id.img_popup_bg);
        if (theme.isDefault()) {
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, imageView, roundedCornerOption);
        } else {
            setBitmapToImageViewSrc(imageView, "bg");
        }

        ImageView closeButton = (ImageView) findViewById(R.id.btn_exit);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog(view);
            }
        });

        // Themed mode replaces the close icon, gives yes and no one shared background decoded from
        // the theme's sole_btn_length_s.png, and recolors the text views.
        if (!theme.isDefault()) {
            setBitmapToImageViewSrc(closeButton, "btn_close");
            String file = getContext().getFilesDir().getAbsolutePath() + "/" + theme.folderPath + "/sole_btn_length_s.png";
            Drawable main_btn = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeFile(file));
            applyThemeToButton(R.id.btn_exit_yes, main_btn);
            applyThemeToButton(R.id.btn_exit_no, main_btn);
            ((TextView) findViewById(R.id.txt_promo_title)).setTextColor(theme.colorTextDark);
            ((TextView) findViewById(R.id.txt_exit_title)).setTextColor(theme.colorTextDark);
            ((TextView) findViewById(R.id.txt_exit_yes)).setTextColor(theme.colorTextWhite);
        }
    }

    private void closeDialog(final View button) {
        Animation animFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Passes the close button view itself, so the handler can tell which view was
                // tapped.
                closeButtonListener.onClick(button);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        button.startAnimation(animFadeOut);
    }

    public void setCloseButton(View.OnClickListener clickHandler) {
        closeButtonListener = clickHandler;
    }

    public void setYesButton(View.OnClickListener clickHandler) {
        // Looks the button up in the content view set by onCreate, so call this after show or
        // create; setNoButton and setPromoAppButton have the same need.
        View btnPopupExit = findViewById(R.id.btn_exit_yes);
        btnPopupExit.setOnClickListener(clickHandler);
    }

    public void setNoButton(View.OnClickListener clickHandler) {
        View btnPopupExit = findViewById(R.id.btn_exit_no);
        btnPopupExit.setOnClickListener(clickHandler);
    }

    public void setPromoAppButton(int button, View.OnClickListener clickHandler) {
        // Index 0 to 3 picks one of the four promo buttons; any other value binds nothing.
        switch (button) {
            case 0:
                findViewById(R.id.btn_promo_app_1).setOnClickListener(clickHandler);
                break;
            case 1:
                findViewById(R.id.btn_promo_app_2).setOnClickListener(clickHandler);
                break;
            case 2:
                findViewById(R.id.btn_promo_app_3).setOnClickListener(clickHandler);
                break;
            case 3:
                findViewById(R.id.btn_promo_app_4).setOnClickListener(clickHandler);
                break;
        }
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
        // Sets the theme background and the light text color. The same Drawable object may be
        // passed for several buttons, as onCreate does for yes and no.
        button.setBackgroundDrawable(backgroundDrawable);
        button.setTextColor(theme.colorTextLite);
    }
}

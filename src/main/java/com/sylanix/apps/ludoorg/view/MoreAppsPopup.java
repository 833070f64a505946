/*
 * Shows a dialog of four app logos and reports which one is tapped to a MoreAppsPopupListener as
 * an index from 0 to 3. The constructor prepares the shared ImageLoader and a rounded-corner
 * option used only for the default-theme background. onCreate builds the views and, for a
 * non-default Theme, swaps in PNGs from the theme folder and uses theme text colours. The close
 * button plays the on_click animation and then dismisses the dialog itself. On each focus gain the
 * window is resized to 90% of the screen width and centred.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;
import com.sylanix.apps.ludoorg.util.MoreAppsPopupListener;

public class MoreAppsPopup extends Dialog implements View.OnClickListener {

    private final Theme theme;
    private final MoreAppsPopupListener listener;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions roundedCornerOption;

    public MoreAppsPopup(Activity activity, Theme theme, MoreAppsPopupListener listener) {
        super(activity);

        this.theme = theme;
        this.listener = listener;

        // Only the first constructor to run across popups initialises the singleton ImageLoader;
        // configurations built later are discarded.
        ImageLoaderConfiguration ilConfig = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ilConfig);
        }
        // 17 dp in pixels, e.g. 34 px at density 2.0; RGB_565 has no alpha and uses 2 bytes per
        // pixel.
        final int ROUNDED_CORNER = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                17, getContext().getResources().getDisplayMetrics());
        roundedCornerOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(ROUNDED_CORNER))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied on every focus gain; e.g. a 720 px wide screen gives a 648 px wide dialog.
        if (hasFocus) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window window = getWindow();
            if (window != null) {
                params.copyFrom(window.getAttributes());
                double width = (getContext().getResources().getDisplayMetrics().widthPixels) * 0.9;
                params.width = (int) width;
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popup_moreapps);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView bg = findViewById(R.id.img_bg);
        if (theme.isDefault()) {
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, bg, roundedCornerOption);
        } else {
            setBitmapToImageViewSrc(bg, "bg");
        }

        // All four logos share this dialog's onClick, which maps each id to an index.
        findViewById(R.id.img_logo_solitaire).setOnClickListener(this);
        findViewById(R.id.img_logo_snl).setOnClickListener(this);
        findViewById(R.id.img_logo_nokia).setOnClickListener(this);
        findViewById(R.id.img_logo_space).setOnClickListener(this);

        ImageView close = findViewById(R.id.btn_popup_close);
        // Only non-default themes change the close icon and the text colours; the default theme
        // keeps the layout's own.
        if (!theme.isDefault()) {
            setBitmapToImageViewSrc(close, "btn_close");

            ((TextView) findViewById(R.id.txt_popup_title)).setTextColor(theme.colorTextWhite);
            ((TextView) findViewById(R.id.txt_popup_message)).setTextColor(theme.colorTextDark);
        }

        // The close button gets its own listener, so a tap on it runs the on_click animation
        // before the dialog is dismissed.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog(view);
            }
        });
    }

    @Override
    public void onClick(View source) {
        // Indices follow the case order: img_logo_solitaire 0, img_logo_snl 1, img_logo_nokia 2,
        // img_logo_space 3; any other id is ignored.
        switch (source.getId()) {
            case R.id.img_logo_solitaire:
                listener.appIconPressed(0);
                break;
            case R.id.img_logo_snl:
                listener.appIconPressed(1);
                break;
            case R.id.img_logo_nokia:
                listener.appIconPressed(2);
                break;
            case R.id.img_logo_space:
                listener.appIconPressed(3);
                break;
            case R.id.btn_popup_close:
                this.dismiss();
                break;
            default:
                // Intentionally do nothing
        }
    }

    /**
     * Unlike the lounge popup, this dismisses the dialog itself once the animation ends instead of
     * handing it to a listener.
     */
    private void closeDialog(View clickedView) {
        Animation close = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);
        close.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Intentionally do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MoreAppsPopup.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Intentionally do nothing
            }
        });
        clickedView.startAnimation(close);
    }

    /**
     * Path is <filesDir>/<theme.folderPath>/<imageName>.png; a missing file gives a null bitmap
     * and leaves the view without an image.
     */
    private void setBitmapToImageViewSrc(ImageView imageView, String imageName) {
        Bitmap bg = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()
                + "/" + theme.folderPath + "/" + imageName + ".png");
        imageView.setImageBitmap(bg);
    }
}

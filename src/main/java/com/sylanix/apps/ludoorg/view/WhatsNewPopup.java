/*
 * Dialog that shows a title, a message, a close icon and previous/next buttons over a
 * rounded-corner background image. The constructor prepares the image loader and rounded display
 * options, and onCreate looks up the views. Callers then fill in text and attach click handlers
 * through the setters. The setters use views found in onCreate, so they work only after the dialog
 * has been created, for example after show. pageIndex is a public counter starting at 0 that the
 * class itself never reads or changes.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class WhatsNewPopup extends Dialog {

    public int pageIndex = 0;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayRoundCornerImageOptions;

    private Button prevButton, nextButton;
    private TextView titleView, messageView;

    public WhatsNewPopup(Context context) {
        super(context);
        initImageLoader();
    }

    /**
     * When the window gains focus, it keeps its current attributes but is widened to 90% of the
     * display width and centred; e.g. a 1080 px wide display gives 972 px.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            Window window = getWindow();
            if (window != null) {
                windowParams.copyFrom(window.getAttributes());
                windowParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
                window.setAttributes(windowParams);
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_popup_whatsnew);

        // A transparent window background lets the rounded corners of the background image show
        // instead of the dialog's own background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        prevButton = (Button) findViewById(R.id.btn_popup_whatsnew_prev);
        // Starts hidden, as for a first page; showPrevButton and hidePrevButton toggle it later.
        // INVISIBLE keeps its space in the layout.
        prevButton.setVisibility(View.INVISIBLE);
        nextButton = (Button) findViewById(R.id.btn_popup_whatsnew_next);
        titleView = (TextView) findViewById(R.id.txt_popup_whatsnew_title);
        messageView = (TextView) findViewById(R.id.txt_popup_whatsnew_message);

        ImageView img_popup_bg = (ImageView) findViewById(R.id. img_popup_whatsnew_bg);
        imageLoader.displayImage("drawable://" + R.drawable.dialog_bg,img_popup_bg,displayRoundCornerImageOptions);
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setMessage(String message){
        messageView.setText(message);
    }

    public void setCloseButton(View.OnClickListener clickListener) {
        ImageView imageView = (ImageView) findViewById(R.id.btn_popup_whatsnew_close);
        imageView.setOnClickListener(clickListener);
    }

    public void setNextButtonText(String text) {
        nextButton.setText(text);
    }

    public void setNextButtonHandler(View.OnClickListener clickListener) {
        this.nextButton.setOnClickListener(clickListener);
    }

    public void setPrevButtonHandler(View.OnClickListener clickListener) {
        this.prevButton.setOnClickListener(clickListener);
    }

    public void hidePrevButton() {
        prevButton.setVisibility(View.INVISIBLE);
    }

    public void showPrevButton() {
        prevButton.setVisibility(View.VISIBLE);
    }

    /**
     * The loader is a process-wide singleton, so it is initialised only if no other code has done
     * so first. The 17 dp corner radius is converted to pixels for the display density; e.g. at
     * density 2.0 it becomes 34 px. The options cache the image both in memory and on disk.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration loaderConfiguration = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(loaderConfiguration);
        }

        int px_17 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,17,getContext().getResources().getDisplayMetrics());

        displayRoundCornerImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(px_17))
                .build();
    }
}

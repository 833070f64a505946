/*
 * Shows a general-purpose themed dialog with a title, a message, up to four option buttons and
 * optional play and close image buttons. Title and message given through setTitle and setMessage
 * are stored and applied in onCreate, while the *Text setters, setPopupButton and the play and
 * close setters work on views that exist only after the layout is inflated. onCreate hides the
 * option buttons beyond totalButtons and starts the play and close buttons invisible;
 * setPlayButton and setCloseButton reveal them. The close button plays a shared click animation
 * and then runs the stored close listener, or dismisses the dialog when none was given.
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

import java.util.ArrayList;
import java.util.List;

public class CustomPopup extends Dialog {

    /**
     * Number of option buttons left visible, counted from the first; buttons at or beyond this
     * index are set to GONE in onCreate.
     */
    private final int totalButtons;
    private final Theme theme;
    private List<Button> optionButtons;
    /**
     * Empty defaults, so a dialog shown without setTitle or setMessage displays blank text.
     */
    private String title = "", message = "";
    private View.OnClickListener closeClickListener;
    /**
     * One animation instance is shared by the close button's click and setCloseAnimation, so both
     * reach the same end listener installed by closeDialog.
     */
    private final Animation onClickAnimation;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayRoundCornerImageOptions;

    public CustomPopup(Context context, int totalButtons, Theme theme) {
        super(context);
        this.totalButtons = totalButtons;
        this.theme = theme;
        onClickAnimation = AnimationUtils.loadAnimation(context, R.anim.on_click);

        initImageLoader();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            final Window window = getWindow();
            if (window != null) {
                params.copyFrom(window.getAttributes());
                // Only the width is changed, e.g. 972 px on a 1080 px wide screen; the height
                // stays as the layout measures it.
                params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
                window.setAttributes(params);
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_popup_custom);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // List order is the zero-based index used by setPopupButton and by the totalButtons check:
        // option one is 0, option four is 3.
        optionButtons = new ArrayList<>();
        optionButtons.add((Button) findViewById(R.id.btn_general_dialog_option_one));
        optionButtons.add((Button) findViewById(R.id.btn_general_dialog_option_two));
        optionButtons.add((Button) findViewById(R.id.btn_general_dialog_option_three));
        optionButtons.add((Button) findViewById(R.id.btn_general_dialog_option_four));

        ((TextView) findViewById(R.id.txt_general_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.txt_general_dialog_message)).setText(message);

        final ImageView imageView = (ImageView) findViewById(R.id.img_general_dialog_bg);

        if (theme.isDefault()) {
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, imageView, displayRoundCornerImageOptions);
        } else {
            setBitmapToImageViewSrc(imageView, "bg");
        }

        // For example, totalButtons = 2 hides options three and four; a value of 4 or more hides
        // none, and 0 hides all four.
        for (int i = 0; i < optionButtons.size(); i++) {
            if (i >= totalButtons) optionButtons.get(i).setVisibility(View.GONE);
        }
        // Both image buttons start hidden; only setPlayButton or setCloseButton makes them
        // visible.
        ImageView playImageView = (ImageView) findViewById(R.id.btn_general_dialog_play);
        playImageView.setVisibility(View.INVISIBLE);

        ImageView closeImageView = (ImageView) findViewById(R.id.btn_general_dialog_close);
        closeImageView.setVisibility(View.INVISIBLE);

        if (!theme.isDefault()) {
            setBitmapToImageViewSrc(playImageView, "btn_play");
            setBitmapToImageViewSrc(closeImageView, "btn_close");

            // A single drawable decoded from sole_btn_length_s.png is shared as the background of
            // all four option buttons.
            Bitmap bitmap = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() +
                    "/" + theme.folderPath + "/" + "sole_btn_length_s.png");
            Drawable bgDrawable = new BitmapDrawable(getContext().getResources(), bitmap);

            applyThemeToButton(R.id.btn_general_dialog_option_one, bgDrawable);
            applyThemeToButton(R.id.btn_general_dialog_option_two, bgDrawable);
            applyThemeToButton(R.id.btn_general_dialog_option_three, bgDrawable);
            applyThemeToButton(R.id.btn_general_dialog_option_four, bgDrawable);

            ((TextView) findViewById(R.id.txt_general_dialog_title)).setTextColor(theme.colorTextWhite);
            ((TextView) findViewById(R.id.txt_general_dialog_message)).setTextColor(theme.colorTextWhite);
        }
    }

    /**
     * Only stores the text for onCreate; unlike setTitleText, it has no effect on an already
     * created dialog.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleText(String strTitle) {
        ((TextView) findViewById(R.id.txt_general_dialog_title)).setText(strTitle);
    }

    /**
     * Stored for onCreate; setMessageText changes the view directly once the dialog has been
     * created.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageText(String strMessage) {
        ((TextView) findViewById(R.id.txt_general_dialog_message)).setText(strMessage);
    }

    /**
     * Makes the play button visible and hands clicks straight to the caller, with no animation or
     * dismissal.
     */
    public void setPlayButton(final View.OnClickListener btnListener) {
        final ImageView imageView = (ImageView) findViewById(R.id.btn_general_dialog_play);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(btnListener);
    }

    /**
     * Plays a freshly loaded click animation on the play button, with no listener attached, so it
     * is purely visual.
     */
    public void setPlayAnimation() {
        final ImageView imageView = (ImageView) findViewById(R.id.btn_general_dialog_play);
        imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.on_click));
    }

    /**
     * Stores the listener and installs the animation end handler first, so a click only starts the
     * animation and the close action runs when it ends.
     */
    public void setCloseButton(final View.OnClickListener btnListener) {
        final ImageView imageView = (ImageView) findViewById(R.id.btn_general_dialog_close);
        imageView.setVisibility(View.VISIBLE);
        closeClickListener = btnListener;
        closeDialog(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                imageView.startAnimation(onClickAnimation);
            }
        });
    }

    // Runs the close action once the click animation has finished
    private void closeDialog(final View view) {
        onClickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With no close listener given (null), the dialog closes itself.
                if (closeClickListener != null) closeClickListener.onClick(view);
                else dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Plays the shared close animation on the close button; once setCloseButton has installed the
     * end handler, this also triggers the close action, the same as a tap.
     */
    public void setCloseAnimation() {
        final ImageView imageView = (ImageView) findViewById(R.id.btn_general_dialog_close);
        imageView.startAnimation(onClickAnimation);
    }

    /**
     * btnId is the zero-based index into optionButtons (0 to 3); setting a hidden button changes
     * its text and listener but leaves it hidden.
     */
    public void setPopupButton(int btnId, String titles, View.OnClickListener btnListener) {
        Button btnOption = optionButtons.get(btnId);
        btnOption.setText(titles);
        btnOption.setOnClickListener(btnListener);
    }

    /**
     * The singleton is configured only on its first use; the 17dp radius is converted to pixels
     * for this screen, e.g. 34 px at density 2.0.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();

        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17,
                getContext().getResources().getDisplayMetrics());

        displayRoundCornerImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(pixels))
                .build();
    }

    /**
     * Loads <files dir>/<theme folder>/<name>.png; a file that cannot be decoded yields null,
     * which clears the image view.
     */
    private void setBitmapToImageViewSrc(ImageView imageView, String themeImgName) {
        Bitmap bitmap = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() +
                "/" + theme.folderPath + "/" + themeImgName + ".png");
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Gives the button the shared theme background and the theme's light text colour.
     */
    private void applyThemeToButton(int resId, Drawable bgDrawable) {
        Button btn = (Button) findViewById(resId);
        btn.setBackgroundDrawable(bgDrawable);
        btn.setTextColor(theme.colorTextLite);
    }


}

/*
 * Shows a pre-match lounge dialog with up to four player seats, a title, a message, a countdown
 * and one or two action buttons, and reports taps to an ILoungePopup listener. Seat data arrives
 * through playerJoined and playerDropped, which keep playerDetailList in step. Records added
 * before onCreate are painted when onCreate builds the layout, and later ones are painted at once.
 * onCreate must run before showButton, showButtons, setLoungeMessage, setLoungeTitle or
 * setLoungeTimer, because the views they use only exist after setContentView. With a non-default
 * Theme, images are decoded from PNG files under the app's files directory and text colours come
 * from the theme.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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

public class LoungePopup extends Dialog {

    /**
     * Decides which seats onCreate shows: 4 shows all of them, 3 hides the fourth, and any other
     * value shows only the first two.
     */
    private final int totalPlayers;
    private final ILoungePopup listener;
    /**
     * Every joined seat not since dropped, in join order; onCreate replays it so joins received
     * before the layout exists are not lost.
     */
    private final List<PlayerDetail> playerDetailList;
    /**
     * Process-wide singleton shared with other popups; whichever constructor runs first
     * initialises it.
     */
    private final ImageLoader imageLoader;
    /**
     * Used for player avatars: the placeholder avatar shows while loading, on failure and for an
     * empty URL, and the displayer rounds the image with the radius below.
     */
    private final DisplayImageOptions circleImageOption;
    /**
     * Used only for the default-theme dialog background.
     */
    private final DisplayImageOptions roundedCornerOption;
    private final Theme theme;

    /**
     * Set by showButton and showButtons, and read by LoungeButtonClickEventHandler to decide what
     * the first button does.
     */
    private boolean isTwoButtonsVisible;
    /**
     * Null until onCreate runs; playerJoined treats a null titleTextView as the sign that the
     * layout is not built yet.
     */
    private TextView titleTextView, messageTextView, timerTextView;

    public LoungePopup(Activity activity, ILoungePopup listener, int totalPlayers, Theme theme) {
        super(activity);

        this.totalPlayers = totalPlayers;
        this.listener = listener;
        this.theme = theme;

        // The configuration is built every time but applied only if the singleton is not yet
        // initialised, so the first caller's settings win.
        ImageLoaderConfiguration ilConfig = new ImageLoaderConfiguration.Builder(activity).build();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ilConfig);
        }

        // 32.5 dp converted to pixels for the current density, e.g. 65 px at density 2.0.
        final int CIRCLE_RADIUS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                32.5f, getContext().getResources().getDisplayMetrics());
        circleImageOption = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.avatar_pad)
                .showImageForEmptyUri(R.drawable.avatar_pad)
                .showImageOnLoading(R.drawable.avatar_pad)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(CIRCLE_RADIUS))
                .build();

        // 17 dp, e.g. 34 px at density 2.0; RGB_565 below drops alpha and uses 2 bytes per pixel
        // instead of 4.
        final int ROUNDED_CORNER = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                17, getContext().getResources().getDisplayMetrics());
        roundedCornerOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(ROUNDED_CORNER))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        playerDetailList = new ArrayList<>();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, not just the first, so the width is reapplied and the blink is
        // checked again each time the dialog comes back to the front.
        if (hasFocus) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window window = getWindow();
            if (window != null) {
                params.copyFrom(window.getAttributes());
                // 90% of the screen width in pixels, truncated, e.g. a 1080 px wide screen gives
                // 972 px.
                double width = (getContext().getResources().getDisplayMetrics().widthPixels) * 0.9;
                params.width = (int) width;
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                // Started here rather than in onCreate because an AnimationDrawable needs its view
                // attached to a shown window before it runs.
                startOnlineBlinkAnimation();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is set, so this comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popup_lounge);
        // Transparent window background, so only the layout's own background image shows behind
        // the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleTextView = findViewById(R.id.txt_lounge_title);
        messageTextView = findViewById(R.id.txt_lounge_message);
        timerTextView = findViewById(R.id.txt_lounge_timer);

        ImageView bg = findViewById(R.id.img_lounge_bg);
        // The default theme loads the bundled drawable through ImageLoader to get rounded corners;
        // other themes read bg.png from the theme folder without rounding.
        if (theme.isDefault()) {
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, bg, roundedCornerOption);
        } else {
            setBitmapToImageViewSrc(bg, "bg");
        }

        ImageView close = findViewById(R.id.btn_lounge_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(v);
            }
        });
        ImageView buttonShare = findViewById(R.id.btn_lounge_share);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share goes straight to the listener with no click animation, unlike close.
                listener.loungeShareRoomNo();
            }
        });

        // Replays seats that joined before the dialog was created; status icons are not switched
        // here, only in playerJoined once the layout exists.
        if (playerDetailList.size() > 0) {
            for (PlayerDetail playerDetail : playerDetailList) {
                displayPlayerDetails(playerDetail);
            }
        }

        findViewById(R.id.lounge_player_1).setVisibility(View.VISIBLE);
        findViewById(R.id.lounge_player_2).setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the space of hidden seats, so the visible ones stay in
        // place.
        if (totalPlayers == 4) {
            findViewById(R.id.lounge_player_3).setVisibility(View.VISIBLE);
            findViewById(R.id.lounge_player_4).setVisibility(View.VISIBLE);
        } else if (totalPlayers == 3) {
            findViewById(R.id.lounge_player_3).setVisibility(View.VISIBLE);
            findViewById(R.id.lounge_player_4).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.lounge_player_3).setVisibility(View.INVISIBLE);
            findViewById(R.id.lounge_player_4).setVisibility(View.INVISIBLE);
        }

        if (!theme.isDefault()) {
            setBitmapToImageViewSrc(buttonShare, "share_button");
            setBitmapToImageViewSrc(close, "btn_close");
            // One decoded bitmap backs both action buttons through a single drawable; if the file
            // is missing, decodeFile returns null.
            Bitmap smallButton = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()
                    + "/" + theme.folderPath + "/sole_btn_length_s.png");
            Drawable drawable = new BitmapDrawable(getContext().getResources(), smallButton);
            applyThemeToButton(R.id.btn_lounge_one, drawable);
            applyThemeToButton(R.id.btn_lounge_two, drawable);
            // The theme's avatar pad is set on all four avatar views, whatever the seat count.
            Bitmap avatar = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()
                    + "/" + theme.folderPath + "/avatar_pad.png");
            ((ImageView) findViewById(R.id.img_avatar_player_1)).setImageBitmap(avatar);
            ((ImageView) findViewById(R.id.img_avatar_player_2)).setImageBitmap(avatar);
            ((ImageView) findViewById(R.id.img_avatar_player_3)).setImageBitmap(avatar);
            ((ImageView) findViewById(R.id.img_avatar_player_4)).setImageBitmap(avatar);

            ((TextView) findViewById(R.id.txt_lounge_title)).setTextColor(theme.colorTextWhite);
            ((TextView) findViewById(R.id.txt_lounge_message)).setTextColor(theme.colorTextWhite);
            ((TextView) findViewById(R.id.txt_name_player_1)).setTextColor(theme.colorTextDark);
            ((TextView) findViewById(R.id.txt_name_player_2)).setTextColor(theme.colorTextDark);
            ((TextView) findViewById(R.id.txt_name_player_3)).setTextColor(theme.colorTextDark);
            ((TextView) findViewById(R.id.txt_name_player_4)).setTextColor(theme.colorTextDark);
            ((TextView) findViewById(R.id.txt_wins_player_1)).setTextColor(theme.colorTextWhite);
            ((TextView) findViewById(R.id.txt_wins_player_2)).setTextColor(theme.colorTextWhite);
            ((TextView) findViewById(R.id.txt_wins_player_3)).setTextColor(theme.colorTextWhite);
            ((TextView) findViewById(R.id.txt_wins_player_4)).setTextColor(theme.colorTextWhite);
        }
    }

    /**
     * Single-button mode: the second button is hidden, and a tap on the first one shares the room
     * number.
     */
    public void showButton(String text) {
        isTwoButtonsVisible = false;
        Button buttonOne = findViewById(R.id.btn_lounge_one);
        buttonOne.setVisibility(View.VISIBLE);
        buttonOne.setText(text);
        findViewById(R.id.btn_lounge_two).setVisibility(View.INVISIBLE);
        buttonOne.setOnClickListener(new LoungeButtonClickEventHandler());
    }

    /**
     * Two-button mode: the first button reports start-match and the second shares the room number;
     * one handler serves both and tells them apart by view id.
     */
    public void showButtons(String textOne, String textTwo) {
        isTwoButtonsVisible = true;
        Button buttonOne = findViewById(R.id.btn_lounge_one);
        buttonOne.setVisibility(View.VISIBLE);
        buttonOne.setText(textOne);
        Button buttonTwo = findViewById(R.id.btn_lounge_two);
        buttonTwo.setVisibility(View.VISIBLE);
        buttonTwo.setText(textTwo);
        LoungeButtonClickEventHandler handler = new LoungeButtonClickEventHandler();
        buttonOne.setOnClickListener(handler);
        buttonTwo.setOnClickListener(handler);
    }

    public void showShareButton() {
        findViewById(R.id.btn_lounge_share).setVisibility(View.VISIBLE);
    }

    /**
     * The listener receives the dialog only after the on_click animation ends and decides itself
     * whether to dismiss it; this method never dismisses.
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
                listener.loungeCloseButtonPressed(LoungePopup.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Intentionally do nothing
            }
        });
        clickedView.startAnimation(close);
    }

    /**
     * Also reveals the message view, so a message hidden by hideLoungeMessage reappears.
     */
    public void setLoungeMessage(String message) {
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
    }

    private void hideLoungeMessage() {
        messageTextView.setVisibility(View.INVISIBLE);
    }

    public void setLoungeTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * Shows the raw number, e.g. 15 gives "15", with no minutes formatting.
     */
    public void setLoungeTimer(int seconds) {
        timerTextView.setText(String.valueOf(seconds));
    }

    private class LoungeButtonClickEventHandler implements View.OnClickListener {

        @Override
        public void onClick(View clicked) {
            // The flag is read at click time, so a later showButton or showButtons call changes
            // what the first button does even for listeners already attached.
            if (isTwoButtonsVisible) {
                switch (clicked.getId()) {
                    case R.id.btn_lounge_one:
                        listener.loungeStartMatchPressed(LoungePopup.this);
                        break;
                    case R.id.btn_lounge_two:
                        listener.loungeShareRoomNo();
                        break;
                }
            } else {
                // In single-button mode any tap shares the room number, whichever id the clicked
                // view has.
                listener.loungeShareRoomNo();
            }
        }
    }

    /**
     * One seat's display data; playerIndex is the zero-based seat, and totalWins is shown
     * verbatim, so it can hold status text such as "Connecting".
     */
    private class PlayerDetail {
        int playerIndex;
        String flagImageURL, playerName, profileURL, totalWins;
    }

    private void displayPlayerDetails(PlayerDetail playerDetail) {
        // Maps seats 0–3 to the views numbered 1–4; any other index matches no case and nothing is
        // drawn.
        switch (playerDetail.playerIndex) {
            case 0:
                imageLoader.displayImage(playerDetail.profileURL,
                        (ImageView) findViewById(R.id.img_avatar_player_1),
                        circleImageOption);
                // Flags load with ImageLoader's default options, so the rounding and placeholder
                // of circleImageOption do not apply to them.
                imageLoader.displayImage(playerDetail.flagImageURL,
                        (ImageView) findViewById(R.id.img_flag_player_1));
                ((TextView) findViewById(R.id.txt_name_player_1)).setText(playerDetail.playerName);
                ((TextView) findViewById(R.id.txt_wins_player_1)).setText(playerDetail.totalWins);
                break;
            case 1:
                imageLoader.displayImage(playerDetail.profileURL,
                        (ImageView) findViewById(R.id.img_avatar_player_2),
                        circleImageOption);
                imageLoader.displayImage(playerDetail.flagImageURL,
                        (ImageView) findViewById(R.id.img_flag_player_2));
                ((TextView) findViewById(R.id.txt_name_player_2)).setText(playerDetail.playerName);
                ((TextView) findViewById(R.id.txt_wins_player_2)).setText(playerDetail.totalWins);
                break;
            case 2:
                imageLoader.displayImage(playerDetail.profileURL,
                        (ImageView) findViewById(R.id.img_avatar_player_3),
                        circleImageOption);
                imageLoader.displayImage(playerDetail.flagImageURL,
                        (ImageView) findViewById(R.id.img_flag_player_3));
                ((TextView) findViewById(R.id.txt_name_player_3)).setText(playerDetail.playerName);
                ((TextView) findViewById(R.id.txt_wins_player_3)).setText(playerDetail.totalWins);
                break;
            case 3:
                imageLoader.displayImage(playerDetail.profileURL,
                        (ImageView) findViewById(R.id.img_avatar_player_4),
                        circleImageOption);
                imageLoader.displayImage(playerDetail.flagImageURL,
                        (ImageView) findViewById(R.id.img_flag_player_4));
                ((TextView) findViewById(R.id.txt_name_player_4)).setText(playerDetail.playerName);
                ((TextView) findViewById(R.id.txt_wins_player_4)).setText(playerDetail.totalWins);
                break;
        }
    }

    /**
     * seat is zero-based (0 to 3). The record is kept for onCreate and, once the layout exists,
     * painted at once and the seat's status icon is switched to online.
     */
    public void playerJoined(int seat, String playerName, String profileURL,
                             String flagImageURL, String wins) {
        PlayerDetail playerDetail = new PlayerDetail();
        playerDetail.playerIndex = seat;
        playerDetail.playerName = playerName;
        playerDetail.profileURL = profileURL;
        playerDetail.flagImageURL = flagImageURL;
        playerDetail.totalWins = wins;

        // Duplicates are not filtered: joining the same seat twice keeps both records, and
        // onCreate replays them in order, so the later one ends up on screen.
        playerDetailList.add(playerDetail);
        if (titleTextView == null) {
            return;
        }
        // The status icon switches to online only on this path; a join before onCreate leaves the
        // icon as the layout defines it.
        displayPlayerDetails(playerDetail);

        switch (seat) {
            case 0:
                ((ImageView) findViewById(R.id.img_online_status_player_1)).setImageResource(R.drawable.online);
                break;
            case 1:
                ((ImageView) findViewById(R.id.img_online_status_player_2)).setImageResource(R.drawable.online);
                break;
            case 2:
                ((ImageView) findViewById(R.id.img_online_status_player_3)).setImageResource(R.drawable.online);
                break;
            case 3:
                ((ImageView) findViewById(R.id.img_online_status_player_4)).setImageResource(R.drawable.online);
                break;
        }
    }

    public void playerDropped(int seat) {
        // Walks backwards so that removing index i never shifts an unvisited element into i; every
        // record for the seat is removed, e.g. duplicates at indices 1 and 3 are both dropped.
        for (int i = playerDetailList.size() - 1; i >= 0; i--) {
            if (playerDetailList.get(i).playerIndex == seat) {
                playerDetailList.remove(i);
            }
        }
        // The seat is repainted with placeholder text rather than hidden, and its status icon is
        // then set to offline.
        resetDroppedPlayerDetail(seat);
        switch (seat) {
            case 0:
                ((ImageView) findViewById(R.id.img_online_status_player_1)).setImageResource(R.drawable.offline);
                break;
            case 1:
                ((ImageView) findViewById(R.id.img_online_status_player_2)).setImageResource(R.drawable.offline);
                break;
            case 2:
                ((ImageView) findViewById(R.id.img_online_status_player_3)).setImageResource(R.drawable.offline);
                break;
            case 3:
                ((ImageView) findViewById(R.id.img_online_status_player_4)).setImageResource(R.drawable.offline);
                break;
        }
    }

    /**
     * Paints the seat with the name "Opponent" and "Connecting" in the wins field; the empty
     * profile URL makes the avatar show the placeholder from circleImageOption. The record is not
     * added to playerDetailList.
     */
    private void resetDroppedPlayerDetail(int playerIndex) {
        PlayerDetail playerDetail = new PlayerDetail();
        playerDetail.playerIndex = playerIndex;
        playerDetail.playerName = "Opponent";
        playerDetail.profileURL = "";
        playerDetail.flagImageURL = "";
        playerDetail.totalWins = "Connecting";
        displayPlayerDetails(playerDetail);
    }

    /**
     * Each status view is started only if its current drawable is an AnimationDrawable.
     */
    private void startOnlineBlinkAnimation() {
        ImageView player1 = (ImageView) findViewById(R.id.img_online_status_player_1);
        startFrameAnimation(player1);
        ImageView player2 = (ImageView) findViewById(R.id.img_online_status_player_2);
        startFrameAnimation(player2);
        ImageView player3 = (ImageView) findViewById(R.id.img_online_status_player_3);
        startFrameAnimation(player3);
        ImageView player4 = (ImageView) findViewById(R.id.img_online_status_player_4);
        startFrameAnimation(player4);
    }

    private void startFrameAnimation(ImageView imageView) {
        if (imageView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            // The isRunning check means repeated focus gains leave an animation that is already
            // running alone.
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        }
    }

    /**
     * Reads <filesDir>/<theme.folderPath>/<imageName>.png; if the file is missing or cannot be
     * decoded, decodeFile returns null and the view is left without an image.
     */
    private void setBitmapToImageViewSrc(ImageView imageView, String imageName) {
        Bitmap bg = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()
                + "/" + theme.folderPath + "/" + imageName + ".png");
        imageView.setImageBitmap(bg);
    }

    /**
     * The same drawable instance may go to several buttons, as onCreate does for both action
     * buttons.
     */
    private void applyThemeToButton(int id, Drawable drawable) {
        Button button = findViewById(id);
        button.setBackgroundDrawable(drawable);
        button.setTextColor(theme.colorTextLite);
    }
}

/*
 * Builds a mute-chat dialog for up to three players. init copies each player's id, name and coin
 * colour into slot fields and preselects every non-null id in emojiPlayers. onCreate inflates the
 * layout and draws each shown slot with its ticked coin, and a click on a coin or its label
 * toggles that id in the list and swaps the icon. Closing plays a click animation, and only when
 * it ends is the dialog dismissed and emojiPlayers handed to the IEmojiPopup listener. The
 * background, close button and text colours come from bundled resources for the default theme, or
 * from PNG files under the app's files directory for other themes.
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
import com.sylanix.games.ludo.main.data.PlayerData;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that shows up to three player slots, each a coin icon plus name label; tapping either
 * part of a slot adds or removes that player's id in emojiPlayers. Closing the dialog hands the
 * selection to the listener.
 */
public class MuteChatPopup extends Dialog {

    /**
     * Unticked coin icons indexed by a slot's coin value, in the same order as coinSelectedIds, so
     * a shown slot's colour must be 0 to 3 to index either array.
     */
    private final int[] coinIds = {R.drawable.coin_yellow, R.drawable.coin_green,
            R.drawable.coin_red, R.drawable.coin_blue};

    /**
     * Ticked variants, shown while the slot's id is in emojiPlayers.
     */
    private final int[] coinSelectedIds = {R.drawable.coin_yellow_tick, R.drawable.coin_green_tick,
            R.drawable.coin_red_tick, R.drawable.coin_blue_tick};

    private final DisplayImageOptions roundedCornerOption;
    private final ImageLoader imageLoader;
    /**
     * Ids currently selected; it starts with every non-null id from init and is passed as this
     * same list, not a copy, to the listener on close.
     */
    private final List<String> emojiPlayers;
    private final Theme theme;
    private final IEmojiPopup popupListener;

    /**
     * Coin value per slot, where -1 hides the slot; it stays 0 until init runs, so a dialog shown
     * before init would draw a yellow ticked coin with no name.
     */
    private int playerColor1;
    private int playerColor2;
    private int playerColor3;

    private String playerName1;
    private String playerName2;
    private String playerName3;

    private String playerId1;
    private String playerId2;
    private String playerId3;

    public MuteChatPopup(Activity activity, IEmojiPopup iEmojiPopup, Theme theme) {
        super(activity);
        this.theme = theme;
        this.popupListener = iEmojiPopup;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        // ImageLoader is a process-wide singleton, so it is configured only if nothing has
        // configured it yet; otherwise the existing configuration is kept.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }
        // 17dp converted to pixels for this screen, e.g. 34 px at a density of 2.0 (applyDimension
        // gives 34.0, cast to int).
        int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, this.getContext().getResources().getDisplayMetrics());

        // Caches in memory and on disk and decodes as RGB_565, which uses 2 bytes per pixel and
        // has no alpha channel.
        roundedCornerOption = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(cornerRadius)).bitmapConfig(Bitmap.Config.RGB_565).build();
        emojiPlayers = new ArrayList<>();
    }

    public void init(String playerId1, String playerName1, int playerColor1, String playerId2, String playerName2, int playerColor2, String playerId3, String playerName3, int playerColor3) {
        setPlayerDetails(playerId1, playerName1, playerColor1, playerId2, playerName2, playerColor2, playerId3, playerName3, playerColor3);
    }

    /**
     * A null player becomes an empty id and name with colour -1, which hides its slot; the empty
     * id is still non-null, so setPlayerDetails adds it to emojiPlayers.
     */
    public void init(PlayerData playerOne, PlayerData playerTwo, PlayerData playerThree) {
        init(playerOne != null ? playerOne.id : "",
                playerOne != null ? playerOne.name : "",
                playerOne != null ? playerOne.coinType.getValue() : -1,
                playerTwo != null ? playerTwo.id : "",
                playerTwo != null ? playerTwo.name : "",
                playerTwo != null ? playerTwo.coinType.getValue() : -1,
                playerThree != null ? playerThree.id : "",
                playerThree != null ? playerThree.name : "",
                playerThree != null ? playerThree.coinType.getValue() : -1);
    }

    private void setPlayerDetails(String playerId1, String playerName1, int playerColor1, String playerId2, String playerName2, int playerColor2, String playerId3, String playerName3, int playerColor3) {
        this.playerId1 = playerId1;
        this.playerId2 = playerId2;
        this.playerId3 = playerId3;

        this.playerColor1 = playerColor1;
        this.playerColor2 = playerColor2;
        this.playerColor3 = playerColor3;

        this.playerName1 = playerName1;
        this.playerName2 = playerName2;
        this.playerName3 = playerName3;

        // Each non-null id starts selected, matching the ticked icons setPlayerSelection draws;
        // calling init again appends the ids again, and a repeated id sits in the list twice while
        // a click's remove drops only one copy.
        if (playerId1 != null) {
            emojiPlayers.add(playerId1);
        }
        if (playerId2 != null) {
            emojiPlayers.add(playerId2);
        }
        if (playerId3 != null) {
            emojiPlayers.add(playerId3);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time focus returns: height becomes 40% and width 85% of the display, e.g. 768
        // x 918 px on a 1920 x 1080 portrait screen.
        if (hasFocus) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = this.getWindow();
            if (window != null) {
                // Copying the current attributes first keeps the window's other settings; only
                // size and gravity change.
                lp.copyFrom(window.getAttributes());

                lp.height = (int) (this.getContext().getResources().getDisplayMetrics().heightPixels * 0.4);
                lp.width = (int) (this.getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
                lp.gravity = Gravity.CENTER;

                window.setAttributes(lp);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any content is set; Android rejects feature requests once content has
        // been added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popup_emoji);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView backgroundImageView = findViewById(R.id.img_popup_bg);
        if (theme.isDefault()) {
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, backgroundImageView, roundedCornerOption);
        } else {
            setBitmapToImageViewSrc(backgroundImageView, "bg");
        }

        // Needs the layout set just above and the slot fields filled by init.
        setPlayerSelections();

        ImageView closeButton = findViewById(R.id.btn_emoji_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(v);
            }
        });

        // Only non-default themes change the close icon and recolour the title, instructions and
        // the three name labels.
        if (!theme.isDefault()) {
            setBitmapToImageViewSrc(closeButton, "btn_close");

            TextView emojiPopupTitle = findViewById(R.id.txt_emoji_title);
            emojiPopupTitle.setTextColor(theme.colorTextWhite);

            TextView textSelect = findViewById(R.id.txt_view_instructions);
            textSelect.setTextColor(theme.colorTextWhite);

            TextView coinText1 = findViewById(R.id.txt_player_name_label_1);
            coinText1.setTextColor(theme.colorTextWhite);

            TextView coinText2 = findViewById(R.id.txt_player_name_label_2);
            coinText2.setTextColor(theme.colorTextWhite);

            TextView coinText3 = findViewById(R.id.txt_player_name_label_3);
            coinText3.setTextColor(theme.colorTextWhite);
        }
    }

    private void setPlayerSelections() {
        ImageView coin1 = findViewById(R.id.img_coin_1);
        TextView coinText1 = findViewById(R.id.txt_player_name_label_1);
        setPlayerSelection(coin1, coinText1, playerColor1, playerName1);

        ImageView coin2 = findViewById(R.id.img_coin_2);
        TextView coinText2 = findViewById(R.id.txt_player_name_label_2);
        setPlayerSelection(coin2, coinText2, playerColor2, playerName2);

        ImageView coin3 = findViewById(R.id.img_coin_3);
        TextView coinText3 = findViewById(R.id.txt_player_name_label_3);
        setPlayerSelection(coin3, coinText3, playerColor3, playerName3);
    }

    private void closeDialog(View v) {
        // dismiss and the listener call wait for onAnimationEnd, so the click animation plays on
        // the close button before the dialog goes away.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
                // Runs after dismiss; the listener receives the live list of selected ids.
                popupListener.emojiMessageSent(emojiPlayers);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }

    private void setPlayerSelection(ImageView imageView, TextView textView, int color, String name) {
        // Any negative colour hides both views as INVISIBLE, which keeps their space in the
        // layout; a shown slot starts with its ticked icon because init preselected its id.
        if (color > -1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(coinSelectedIds[color]);
            imageView.setOnClickListener(new PlayerSelectionEventListener());
            textView.setVisibility(View.VISIBLE);
            textView.setText(name);
            textView.setOnClickListener(new PlayerSelectionEventListener());
        } else {
            imageView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void setBitmapToImageViewSrc(ImageView backgroundImageView, String fileName) {
        String imagePath = getContext().getFilesDir().getAbsolutePath();
        // Reads <filesDir>/<theme.folderPath>/<fileName>.png; decodeFile returns null when the
        // file is missing or can't be decoded, which leaves the view with no image.
        backgroundImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath + "/" + theme.folderPath + "/" + fileName + ".png"));
    }

    /**
     * Shared by coins and labels; each instance holds no state, so the separate instances per view
     * act alike.
     */
    private class PlayerSelectionEventListener implements View.OnClickListener {

        public void onClick(View v) {
            // A slot's coin and label fall through to the same branch, so tapping either toggles
            // that slot.
            switch (v.getId()) {
                case R.id.img_coin_1:
                case R.id.txt_player_name_label_1:
                    ImageView coin1 = findViewById(R.id.img_coin_1);
                    // contains and remove compare strings with equals; e.g. a slot with colour 2
                    // shows coin_red_tick at start, coin_red after one tap, and coin_red_tick
                    // again after a second.
                    if (emojiPlayers.contains(playerId1)) {
                        emojiPlayers.remove(playerId1);
                        coin1.setImageResource(coinIds[playerColor1]);
                    } else {
                        emojiPlayers.add(playerId1);
                        coin1.setImageResource(coinSelectedIds[playerColor1]);
                    }
                    break;
                case R.id.img_coin_2:
                case R.id.txt_player_name_label_2:
                    ImageView coin2 = findViewById(R.id.img_coin_2);
                    if (emojiPlayers.contains(playerId2)) {
                        emojiPlayers.remove(playerId2);
                        coin2.setImageResource(coinIds[playerColor2]);
                    } else {
                        emojiPlayers.add(playerId2);
                        coin2.setImageResource(coinSelectedIds[playerColor2]);
                    }
                    break;
                case R.id.img_coin_3:
                case R.id.txt_player_name_label_3:
                    ImageView coin3 = findViewById(R.id.img_coin_3);
                    if (emojiPlayers.contains(playerId3)) {
                        emojiPlayers.remove(playerId3);
                        coin3.setImageResource(coinIds[playerColor3]);
                    } else {
                        emojiPlayers.add(playerId3);
                        coin3.setImageResource(coinSelectedIds[playerColor3]);
                    }
                    break;
            }
        }
    }

}

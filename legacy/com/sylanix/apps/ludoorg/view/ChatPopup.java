/*
 * Shows a chat dialog that lists chat messages and lets the local player send a message to a
 * chosen subset of up to three other players. The caller builds it with a shared message list,
 * then calls one of the init overloads to set the players and create the list adapter before the
 * dialog is shown, because onCreate reads those fields. onCreate builds either a spinner of canned
 * messages (guest mode) or a free-text field, wires the coin icons that toggle recipients, and
 * applies the theme images. Sends, picks and closes are all reported through IChatPopup; queue
 * appends incoming messages while the dialog is open.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.Theme;
import com.sylanix.games.ludo.main.data.PlayerData;

import java.util.ArrayList;
import java.util.List;

public class ChatPopup extends Dialog {

    private final Activity activity;
    private final IChatPopup chatPopupListener;
    /**
     * The same list instance is handed to ChatAdapter in init, and queue adds to it in place
     * before notifying the adapter.
     */
    private final List<ChatData> chatDataList;
    /**
     * True selects the spinner of predefined messages from R.array.chat_messages; false selects
     * the free-text EditText panel.
     */
    private final boolean isGuestPopup;
    private final Theme theme;
    private String playerName1;
    private int playerColor1;
    private String playerName2;
    private int playerColor2;
    private String playerName3;
    private int playerColor3;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions roundedCornerOption;
    /**
     * One flag per player slot, in slot order 1 to 3; true means the next sent message is
     * addressed to that player. It is passed as is to chatMessageSent, so the listener sees the
     * current toggles.
     */
    private final ArrayList<Boolean> chattingPlayers;
    /**
     * Both arrays are indexed by a player's colour value, so a present player's colour has to be 0
     * to 3; index i in coinSelectedIds is the ticked form of the same coin in coinIds.
     */
    private final int[] coinIds = {R.drawable.coin_yellow, R.drawable.coin_green, R.drawable.coin_red, R.drawable.coin_blue};
    private final int[] coinSelectedIds = {R.drawable.coin_yellow_tick, R.drawable.coin_green_tick,
            R.drawable.coin_red_tick, R.drawable.coin_blue_tick};
    private ChatAdapter adapter;
    private String selectedChatMessage;
    private Spinner chatSpinnerView;

    public ChatPopup(Activity activity, IChatPopup listener, List<ChatData> procData, boolean isGuestPopup,
                     Theme theme) {
        super(activity);
        this.activity = activity;
        this.chatPopupListener = listener;
        this.chatDataList = procData;
        this.isGuestPopup = isGuestPopup;
        this.theme = theme;

        // ImageLoader is a process-wide singleton, so the configuration built here is applied only
        // when no earlier popup has initialised it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        // Converts a 17dp corner radius to pixels for the current screen, e.g. 34 px at a density
        // of 2.0.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17,
                getContext().getResources().getDisplayMetrics());

        // RGB_565 stores 2 bytes per pixel instead of 4, which halves the memory of the cached
        // background, since it has no transparency.
        roundedCornerOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(pixels))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        chattingPlayers = new ArrayList<>();
    }

    /**
     * Creates the adapter here rather than in the constructor, so queue and onCreate depend on
     * this having run first.
     */
    public void init(String playerName1, int playerColor1, String playerName2, int playerColor2, String playerName3, int playerColor3) {
        setPlayerDetails(playerName1, playerColor1, playerName2, playerColor2, playerName3, playerColor3);
        adapter = new ChatAdapter(activity, chatDataList);
    }

    public void init(PlayerData player1, PlayerData player2, PlayerData player3) {
        // A missing player becomes an empty name and colour -1, which setPlayerDetails and
        // setPlayerSelection treat as an absent slot.
        init((player1 != null) ? player1.name : "", (player1 != null) ? player1.coinType.getValue() : -1,
                (player2 != null) ? player2.name : "", (player2 != null) ? player2.coinType.getValue() : -1,
                (player3 != null) ? player3.name : "", (player3 != null) ? player3.coinType.getValue() : -1);
    }

    private void setPlayerDetails(String playerName1, int playerColor1, String playerName2, int playerColor2, String playerName3, int playerColor3) {
        this.playerColor1 = playerColor1;
        this.playerColor2 = playerColor2;
        this.playerColor3 = playerColor3;
        this.playerName1 = playerName1;
        this.playerName2 = playerName2;
        this.playerName3 = playerName3;
        // Clearing first keeps the list at exactly three entries if init is called again; each
        // present player (colour above -1) starts selected as a recipient.
        chattingPlayers.clear();
        chattingPlayers.add(playerColor1 > -1);
        chattingPlayers.add(playerColor2 > -1);
        chattingPlayers.add(playerColor3 > -1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            final Window window = getWindow();
            if (window != null) {
                params.copyFrom(window.getAttributes());
                // Sizes the window relative to the screen each time it gains focus, e.g. a
                // 1080x1920 screen gives a 918x1536 dialog.
                params.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.8);
                params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, otherwise the window
        // rejects the request.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_popup_chat);
        // A transparent window background removes the default dialog frame, so only the rounded or
        // themed background image is seen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ImageView imageView = (ImageView) findViewById(R.id.img_popup_bg);
        final ImageView closeButton = (ImageView) findViewById(R.id.btn_chat_close);

        if (isGuestPopup) {
            findViewById(R.id.send_chat_panel_spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.send_chat_panel_edit_text).setVisibility(View.GONE);
            chatSpinnerView = (Spinner) findViewById(R.id.chat_spinner);
            chatSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Stores the chosen string so the send button can read it later;
                    // onNothingSelected resets it to empty, which the send button treats as
                    // nothing to send.
                    selectedChatMessage = (String) parent.getItemAtPosition(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    selectedChatMessage = "";
                }
            });

            findViewById(R.id.btn_send_chat_message_spinner).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a non-empty selection is sent; afterwards the adapter is
                            // cleared and rebuilt from the message array so the spinner is
                            // reloaded.
                            if (selectedChatMessage.length() > 0)
                            {
                                chatPopupListener.chatMessageSent(chattingPlayers, selectedChatMessage);

                                chatSpinnerView.setAdapter(null);
                                setSpinnerAdapter();
                            }
                        }
                    }
            );
        } else {
            final EditText chatMessage = (EditText) findViewById(R.id.edt_chat_message);

            findViewById(R.id.btn_send_chat_message).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty text is not sent, but the field is cleared either way.
                            String msg = chatMessage.getText().toString();
                            if (msg.length() > 0)
                                chatPopupListener.chatMessageSent(chattingPlayers, msg);
                            chatMessage.setText("");
                        }
                    }
            );
        }

        findViewById(R.id.btn_picker_chat_message).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only notifies the listener; what is picked and where it goes is left to
                        // the listener, for example through setChatText.
                        chatPopupListener.chatMessagePicked();
                    }
                }
        );

        // A custom theme loads its background and close images from the theme folder and recolours
        // the title; the default theme loads the bundled dialog background through ImageLoader
        // with rounded corners.
        if (!theme.isDefault()) {
            setBitmapToImageViewSrc(imageView, "bg");
            setBitmapToImageViewSrc(closeButton, "btn_close");
            ((TextView) findViewById(R.id.txt_chat_title)).setTextColor(theme.colorTextWhite);
        } else
            imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, imageView, roundedCornerOption);
        ListView listView = (ListView) findViewById(R.id.list_view_chat);
        listView.setAdapter(adapter);
        // Runs after init has stored the player details, so each coin shows its ticked state and
        // the names are filled in.
        setPlayerSelections();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passes the close button itself so the click animation plays on it before the
                // listener is told.
                closeDialog(v);
            }
        });
    }

    /**
     * Builds a fresh adapter from the R.array.chat_messages resource, using the platform's simple
     * spinner layouts for the closed and drop-down views.
     */
    private void setSpinnerAdapter() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.chat_messages,
                android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        chatSpinnerView.setAdapter(adapter);
    }

    /**
     * Writes into the free-text field, which exists in both modes but is hidden in guest mode.
     */
    public void setChatText(String chatText) {
        ((EditText) findViewById(R.id.edt_chat_message)).setText(chatText);
    }

    private void setPlayerSelections() {
        setPlayerSelection((ImageView) findViewById(R.id.img_coin_1), (TextView) findViewById(R.id.txt_player_name_label_1), playerColor1, playerName1);
        setPlayerSelection((ImageView) findViewById(R.id.img_coin_2), (TextView) findViewById(R.id.txt_player_name_label_2), playerColor2, playerName2);
        setPlayerSelection((ImageView) findViewById(R.id.img_coin_3), (TextView) findViewById(R.id.txt_player_name_label_3), playerColor3, playerName3);
    }

    private void closeDialog(View view) {
        // The dialog does not dismiss itself: when the click animation ends, the listener receives
        // this popup and decides how to close it.
        final Animation onClickAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);
        onClickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                chatPopupListener.chatCloseButtonPressed(ChatPopup.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(onClickAnimation);
    }

    /**
     * Appends and refreshes the list view in place; adapter is only set by init, so this relies on
     * init having run.
     */
    public void queue(ChatData chatData) {
        chatDataList.add(chatData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Toggles a player's recipient flag and swaps the coin image to match. For example, with
     * playerColor2 = 1 and slot 2 selected, a tap sets the flag to false and shows coinIds[1];
     * another tap sets it back to true and shows coinSelectedIds[1].
     */
    private class PlayerSelectionEventListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_coin_1:
                    // setPlayerDetails always leaves three entries, so these size checks pass once
                    // init has run.
                    if (chattingPlayers.size() > 0)
                    {
                        if (chattingPlayers.get(0))
                        {
                            chattingPlayers.set(0, false);
                            ((ImageView) view).setImageResource(coinIds[playerColor1]);
                        }
                        else
                        {
                            chattingPlayers.set(0, true);
                            ((ImageView) view).setImageResource(coinSelectedIds[playerColor1]);
                        }
                    }
                    break;
                case R.id.img_coin_2:
                    if (chattingPlayers.size() > 1)
                    {
                        if (chattingPlayers.get(1))
                        {
                            chattingPlayers.set(1, false);
                            ((ImageView) view).setImageResource(coinIds[playerColor2]);
                        }
                        else
                        {
                            chattingPlayers.set(1, true);
                            ((ImageView) view).setImageResource(coinSelectedIds[playerColor2]);
                        }
                    }
                    break;
                case R.id.img_coin_3:
                    if (chattingPlayers.size() > 2)
                    {
                        if (chattingPlayers.get(2))
                        {
                            chattingPlayers.set(2, false);
                            ((ImageView) view).setImageResource(coinIds[playerColor3]);
                        }
                        else
                        {
                            chattingPlayers.set(2, true);
                            ((ImageView) view).setImageResource(coinSelectedIds[playerColor3]);
                        }

                    }
                    break;
            }
        }
    }

    /**
     * A present player gets a ticked coin, a click listener and a visible name, matching the
     * initial true flag in chattingPlayers. An absent player (colour -1) gets no listener, so its
     * flag can never be toggled.
     */
    private void setPlayerSelection(ImageView imgView, TextView txtView, int playerColor, String playerName) {
        if (playerColor > -1) {
            imgView.setVisibility(View.VISIBLE);
            imgView.setImageResource(coinSelectedIds[playerColor]);
            imgView.setOnClickListener(new PlayerSelectionEventListener());
            txtView.setVisibility(View.VISIBLE);
            txtView.setText(playerName);
        } else {
            // INVISIBLE rather than GONE keeps the slot's space, so the other coins stay in their
            // places.
            imgView.setVisibility(View.INVISIBLE);
            txtView.setVisibility(View.INVISIBLE);
        }
    }

    private void setBitmapToImageViewSrc(ImageView imageView, String themeImgName) {
        Bitmap bitmap;
        // Reads <files dir>/<theme folder>/<name>.png; if the file cannot be decoded, decodeFile
        // yields null and the image view is left empty.
        bitmap = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() +
                "/" + theme.folderPath + "/" + themeImgName + ".png");
        imageView.setImageBitmap(bitmap);
    }


}

/*
 * Lets a player type a free chat message and choose which of four colored players receive it.
 * initViews stores the four recipient flags, shows or hides each player's label and coin, and
 * draws the shared message history. Tapping a visible coin flips that player's flag and its tick
 * image. The send button hands the text and the current flags to the IChatEvent and then clears
 * the input.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.event.IChatEvent;

public class ChatDialog extends Dialog
        implements View.OnClickListener {

    /**
     * Public recipient flags, set by initViews and flipped by coin taps; their values at send time
     * are what reach the IChatEvent.
     */
    public boolean isGreenPlayerIncluded;
    public boolean isRedPlayerIncluded;
    public boolean isBluePlayerIncluded;
    public boolean isYellowPlayerIncluded;

    private TextView chatHistoryView;
    private EditText chatTextView;

    private IChatEvent chatEvent;
    /**
     * Held by the caller and only read here, on each refreshChatMessage call.
     */
    private StringBuffer chatMessages;

    public ChatDialog(Activity activity, IChatEvent chatEvent, StringBuffer chatMessages) {
        super(activity);
        this.chatEvent = chatEvent;
        this.chatMessages = chatMessages;
    }

    /**
     * An included player gets its name and a click listener on its coin. An excluded player has
     * both views made INVISIBLE, which keeps their space in the layout, and its coin never reacts
     * to taps.
     */
    private void setPlayerUIViews(boolean setLabel, int idLabelView, int idIndicatorView, String label) {
        if (setLabel) {
            ((TextView) findViewById(idLabelView)).setText(label);
            findViewById(idIndicatorView).setOnClickListener(this);
        } else {
            findViewById(idLabelView).setVisibility(View.INVISIBLE);
            findViewById(idIndicatorView).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Call after show(): findViewById and chatHistoryView both depend on onCreate having set the
     * content view.
     */
    public void initViews(boolean sendToGreen, boolean sendToRed, boolean sendToBlue, boolean sendToYellow, String greenPlayerName, String redPlayerName, String bluePlayerName, String yellowPlayerName) {

        isGreenPlayerIncluded = sendToGreen;
        isRedPlayerIncluded = sendToRed;
        isBluePlayerIncluded = sendToBlue;
        isYellowPlayerIncluded = sendToYellow;

        setPlayerUIViews(sendToGreen, R.id.label_green_player, R.id.coin_green_player, greenPlayerName);
        setPlayerUIViews(sendToRed, R.id.label_red_player, R.id.coin_red_player, redPlayerName);
        setPlayerUIViews(sendToBlue, R.id.label_blue_player, R.id.coin_blue_player, bluePlayerName);
        setPlayerUIViews(sendToYellow, R.id.label_yellow_player, R.id.coin_yellow_player, yellowPlayerName);

        refreshChatMessage();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.coin_green_player:
                // Example: green starts included (true); the first tap makes it false and shows
                // coin_green, and a second tap restores true and coin_green_tick.
                isGreenPlayerIncluded = !isGreenPlayerIncluded;
                v.setBackgroundResource(isGreenPlayerIncluded ? R.drawable.coin_green_tick : R.drawable.coin_green);
                break;
            case R.id.coin_red_player:
                isRedPlayerIncluded = !isRedPlayerIncluded;
                v.setBackgroundResource(isRedPlayerIncluded ? R.drawable.coin_red_tick : R.drawable.coin_red);
                break;
            case R.id.coin_blue_player:
                isBluePlayerIncluded = !isBluePlayerIncluded;
                v.setBackgroundResource(isBluePlayerIncluded ? R.drawable.coin_blue_tick : R.drawable.coin_blue);
                break;
            case R.id.coin_yellow_player:
                isYellowPlayerIncluded = !isYellowPlayerIncluded;
                v.setBackgroundResource(isYellowPlayerIncluded ? R.drawable.coin_yellow_tick : R.drawable.coin_yellow);
                break;
            case R.id.chat_send_btn:
                String chatText = chatTextView.getText().toString();
                // -1 goes in as the message index, the same value the guest dialog uses when no
                // preset is selected.
                chatEvent.sendChatTextsToOpponents(-1, chatText,
                        isGreenPlayerIncluded,
                        isRedPlayerIncluded,
                        isBluePlayerIncluded,
                        isYellowPlayerIncluded);

                // Runs after the call, so the listener has already received its own String copy of
                // the text.
                chatTextView.getText().clear();
                break;
            case R.id.chat_close_btn:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_chat_dialog);

        chatTextView = ((EditText) findViewById(R.id.chat_text));
        chatHistoryView = ((TextView) findViewById(R.id.chat_history));
        // Lets the history view scroll once the log grows taller than the view.
        chatHistoryView.setMovementMethod(new ScrollingMovementMethod());

        findViewById(R.id.chat_send_btn).setOnClickListener(this);
        findViewById(R.id.chat_close_btn).setOnClickListener(this);
    }

    public void refreshChatMessage() {
        chatHistoryView.setText(chatMessages.toString());
    }
}

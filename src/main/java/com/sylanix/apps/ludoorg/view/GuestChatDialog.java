/*
 * Chat dialog for a guest, who can send only preset messages picked from a spinner filled from the
 * chat_messages string array. Recipients work as in the free-text chat dialog: initViews stores
 * four flags, shows or hides each player's label and coin, draws the history and fills the
 * spinner, and coin taps flip the flags. The spinner listener keeps the chosen position and text
 * in two fields. The send button passes these with the flags to the IChatEvent and then rebuilds
 * the spinner. initViews must follow show(), since the views are looked up in onCreate.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.event.IChatEvent;

public class GuestChatDialog extends Dialog implements View.OnClickListener {

    public boolean isGreenPlayerIncluded;
    public boolean isRedPlayerIncluded;
    public boolean isBluePlayerIncluded;
    public boolean isYellowPlayerIncluded;
    /**
     * Position of the chosen preset within chat_messages; -1 when the spinner reports no
     * selection.
     */
    private int selectedChatMessageIndex = -1;

    private TextView chatHistoryView;
    private Spinner chatSpinnerView;
    /**
     * Text of the chosen preset, kept alongside its index so the listener receives both; set to ""
     * when nothing is selected.
     */
    private String selectedChatMessage;

    private IChatEvent chatEvent;
    private StringBuffer chatMessages;

    public GuestChatDialog (Activity activity, IChatEvent chatEvent, StringBuffer chatMessages) {
        super(activity);
        this.chatEvent = chatEvent;
        this.chatMessages = chatMessages;
    }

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
     * Builds a fresh adapter on each call, so calling it again also puts the spinner back on its
     * first entry.
     */
    private void setSpinnerAdapter() {

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.chat_messages, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        chatSpinnerView.setAdapter(adapter);
    }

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

        // The spinner is filled last; its listener, registered in onCreate, then records whatever
        // selection the spinner reports.
        setSpinnerAdapter();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.coin_green_player:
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
                // The length check skips sending after onNothingSelected has cleared the text.
                if (selectedChatMessage.length() > 0) {
                    // Example: choosing the third preset gives index 2 and its text, and both
                    // reach the listener together with the current four flags.
                    chatEvent.sendChatTextsToOpponents(selectedChatMessageIndex, selectedChatMessage,
                            isGreenPlayerIncluded,
                            isRedPlayerIncluded,
                            isBluePlayerIncluded,
                            isYellowPlayerIncluded);

                    // reset the adapter after 1 selection is chosen
                    chatSpinnerView.setAdapter(null);
                    // Detaching and re-creating the adapter clears the previous choice, so each
                    // send starts from a fresh list.
                    setSpinnerAdapter();
                }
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
        setContentView(R.layout.layout_guest_chat_dialog);

        chatSpinnerView = ((Spinner) findViewById(R.id.chat_spinner));
        chatSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Index and text are stored together so that the send button always passes a
                // matching pair.
                selectedChatMessageIndex = pos;
                selectedChatMessage = (String) parent.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedChatMessageIndex = -1;
                selectedChatMessage = "";
            }
        });

        chatHistoryView = ((TextView) findViewById(R.id.chat_history));
        chatHistoryView.setMovementMethod(new ScrollingMovementMethod());

        findViewById(R.id.chat_send_btn).setOnClickListener(this);
        findViewById(R.id.chat_close_btn).setOnClickListener(this);
    }


    /**
     * Copies the shared buffer's current contents; call it again after the buffer grows to show
     * the new lines.
     */
    public void refreshChatMessage() {
        chatHistoryView.setText(chatMessages.toString());
    }
}

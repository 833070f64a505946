/*
 * Shows the host's waiting room while other devices join a Bluetooth match. The dialog counts
 * joins starting from the host itself and gives each new player the next colour: blue, then red,
 * then yellow. Each join also writes that player's name into the matching row. When the count
 * reaches the chosen total, it asks whether to start and passes that choice to the owning
 * BluetoothActivity. Cancelling goes through a confirmation alert before the activity is told.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sylanix.apps.ludoorg.BluetoothActivity;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;
import com.sylanix.games.ludo.main.data.GameData;

public class BTAcceptDialog extends Dialog implements View.OnClickListener {

    private final BluetoothActivity activity;
    private final int totalPlayers;
    /**
     * Number of devices in the match so far, including the host. Only playerHadJoined changes it,
     * adding one per call and never subtracting.
     */
    private int totalPlayersJoinedSoFar;

    private final Theme theme;

    public BTAcceptDialog(BluetoothActivity activity, int totalPlayers, Theme theme) {
        super(activity);
        this.activity = activity;
        this.totalPlayers = totalPlayers;
        this.theme = theme;

        totalPlayersJoinedSoFar = 1;//Host device already joined 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView. Once content is installed,
        // the window no longer accepts feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_bt_accept_dialog);

        Button cancelButton = (Button) findViewById(R.id.bt_accept_cancel_btn);
        // A non-default theme replaces the layout's images with PNGs found under the app's files
        // directory at filesDir/folderPath. It also recolours the button and every text row.
        if (!theme.isDefault()) {
            BitmapDrawable background = new BitmapDrawable(getContext().getResources(), //
                    BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() + //
                            "/" + theme.folderPath + "/bg.png"));

            View rootDialogLayout = findViewById(R.id.root_layout_bt_accept_dialog);
            rootDialogLayout.setBackgroundDrawable(background);

            BitmapDrawable buttonBg = new BitmapDrawable(getContext().getResources(), //
                    BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() + //
                            "/" + theme.folderPath + "/sole_btn_length_s.png"));

            cancelButton.setBackgroundDrawable(buttonBg);
            cancelButton.setTextColor(theme.colorTextLite);

            TextView selfName = (TextView) findViewById(R.id.bt_accept_self_text);
            selfName.setTextColor(theme.colorTextWhite);

            TextView title = (TextView) findViewById(R.id.bt_accept_title);
            title.setTextColor(theme.colorTextWhite);

            TextView message = (TextView) findViewById(R.id.bt_accept_message);
            message.setTextColor(theme.colorTextWhite);

            TextView redPlayer = (TextView) findViewById(R.id.bt_accept_red_player);
            redPlayer.setTextColor(theme.colorTextWhite);

            TextView bluePlayer = (TextView) findViewById(R.id.bt_accept_blue_player);
            bluePlayer.setTextColor(theme.colorTextWhite);

            TextView yellowPlayer = (TextView) findViewById(R.id.bt_accept_yellow_player);
            yellowPlayer.setTextColor(theme.colorTextWhite);
        }

        cancelButton.setOnClickListener(this);

        // Hides the colour rows that will never be filled and marks the rest as waiting. With 2
        // players only blue is left; with 3, blue and red. A total outside 2 to 4 matches no case,
        // so no row is hidden or labelled.
        switch (this.totalPlayers) {
            case 2:
                findViewById(R.id.bt_accept_red_panel).setVisibility(View.GONE);
                findViewById(R.id.bt_accept_yellow_panel).setVisibility(View.GONE);

                TextView bluePlayer = (TextView) findViewById(R.id.bt_accept_blue_player);
                bluePlayer.setText("[Waiting]");
                break;

            case 3:
                findViewById(R.id.bt_accept_yellow_panel).setVisibility(View.GONE);

                TextView playerBlue = (TextView) findViewById(R.id.bt_accept_blue_player);
                playerBlue.setText("[Waiting]");

                TextView playerRed = (TextView) findViewById(R.id.bt_accept_red_player);
                playerRed.setText("[Waiting]");
                break;

            case 4:
                playerBlue = (TextView) findViewById(R.id.bt_accept_blue_player);
                playerBlue.setText("[Waiting]");

                playerRed = (TextView) findViewById(R.id.bt_accept_red_player);
                playerRed.setText("[Waiting]");

                TextView playerYellow = (TextView) findViewById(R.id.bt_accept_yellow_player);
                playerYellow.setText("[Waiting]");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A builder is created for every click, but an alert is shown only when the click comes
        // from the cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        if (v.getId() == R.id.bt_accept_cancel_btn) {
            builder.setTitle("Please Confirm!..");
            builder.setMessage("Are you sure want to cancel hosting the match?");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Here `dialog` is the confirmation alert, not this waiting dialog. Closing
                    // the waiting dialog is left to the activity.
                    dialog.dismiss();
                    activity.playerCanceledTheMatch();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Nothing to do!
                }
            });
            builder.show();
        }
    }

    /**
     * Needs the layout, so call it only after onCreate has run, for example after show().
     */
    public void setSelfDeviceName(String selfName) {
        TextView tv = (TextView) findViewById(R.id.bt_accept_self_text);
        tv.setText(selfName);
    }

    /**
     * Returns the colour for the player who just joined and fills in that row. Example with
     * totalPlayers 3: the first call raises the count to 2, which gives BLUE; the second raises it
     * to 3, which gives RED and also opens the start prompt. A count above 4 matches no case, so
     * the initial GREEN is returned and no row changes.
     */
    public GameData.CoinType playerHadJoined(String playerName) {

        GameData.CoinType playerCoin = GameData.CoinType.GREEN;
        totalPlayersJoinedSoFar++;

        switch (totalPlayersJoinedSoFar) {
            case 2://2nd player will get Blue
                TextView tv = (TextView) findViewById(R.id.bt_accept_blue_player);
                tv.setText(playerName);
                playerCoin = GameData.CoinType.BLUE;
                break;

            case 3://3rd player will get Red
                TextView tv1 = (TextView) findViewById(R.id.bt_accept_red_player);
                tv1.setText(playerName);
                playerCoin = GameData.CoinType.RED;
                break;

            case 4://4th player will get Yellow
                TextView tv2 = (TextView) findViewById(R.id.bt_accept_yellow_player);
                tv2.setText(playerName);
                playerCoin = GameData.CoinType.YELLOW;
                break;
        }

        // Fires only on the exact call where the count equals the total. A later call is past the
        // total, so the prompt appears just once.
        if (totalPlayersJoinedSoFar == totalPlayers) {
            findViewById(R.id.bt_accept_progress).setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("Start A Match?");
            builder.setMessage("All players have joined, ready to start the match?");

            // The prompt has only a positive button. Declining it by dismissing the alert leaves
            // the waiting dialog open with its progress indicator already hidden.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.hostWantsToStartTheMatch();
                }
            });
            builder.create().show();
        }
        return playerCoin;
    }
}

/*
 * Shows a joining device's view of a Bluetooth match, from the start of the connection until the
 * host starts the game. onCreate fills in placeholder text and applies the theme. The public
 * setters then update the dialog as news arrives: this device's own name, the host's name once
 * connected, and the colour the host assigned. Cancelling asks for confirmation and then calls the
 * owning BluetoothActivity. The setters look views up in the layout, so they need onCreate to have
 * run first.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.sylanix.apps.ludoorg.BluetoothActivity;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;
import com.sylanix.games.ludo.main.data.GameData;

public class BTConnectDialog extends Dialog implements View.OnClickListener {

    private final BluetoothActivity activity;

    private final Theme theme;

    public BTConnectDialog(BluetoothActivity activity, Theme theme) {
        super(activity);
        this.activity = activity;
        this.theme = theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_bt_connect_dialog);

        Button cancelButton = (Button) findViewById(R.id.bt_connect_cancel_btn);
        cancelButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.bt_connect_title);
        // The placeholder text is set before the theme branch, so the theme changes only the
        // colours of these views, not their text.
        title.setText("Connecting to Host Device");

        TextView selfName = (TextView) findViewById(R.id.bt_connect_self_text);
        selfName.setText("[Please Wait..]");

        // A non-default theme loads the background and button images from PNG files in the theme's
        // folder under the app's files directory. It also recolours the button and the text views.
        if (!theme.isDefault()) {
            BitmapDrawable background = new BitmapDrawable(getContext().getResources(), //
                    BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() + //
                            "/" + theme.folderPath + "/bg.png"));

            View rootDialogLayout = findViewById(R.id.root_layout_bt_connect_dialog);
            rootDialogLayout.setBackgroundDrawable(background);

            BitmapDrawable buttonBg = new BitmapDrawable(getContext().getResources(), //
                    BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() + //
                            "/" + theme.folderPath + "/sole_btn_length_s.png"));

            cancelButton.setBackgroundDrawable(buttonBg);
            cancelButton.setTextColor(theme.colorTextLite);

            title.setTextColor(theme.colorTextWhite);
            selfName.setTextColor(theme.colorTextWhite);

            TextView message = (TextView) findViewById(R.id.bt_connect_message);
            message.setTextColor(theme.colorTextWhite);

            TextView hostName = (TextView) findViewById(R.id.bt_connect_host_player);
            hostName.setTextColor(theme.colorTextWhite);
        }
    }

    @Override
    public void onClick(View v) {
        // A builder is created for every click, but an alert is shown only for the cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        if (v.getId() == R.id.bt_connect_cancel_btn) {
            builder.setTitle("Please Confirm!..");
            builder.setMessage("Are you sure want to cancel joining a hosted match?");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses only the confirmation alert. What happens to this dialog is up to
                    // playerCanceledTheMatch.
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

    public void setSelfDeviceName(String selfName) {
        TextView tv = (TextView) findViewById(R.id.bt_connect_self_text);
        tv.setText(selfName);
    }

    /**
     * The name passed in is the host's, shown in the host row. Hiding the progress indicator and
     * changing the title mark that the connection has been made.
     */
    public void playerHadJoined(String playerName) {
        TextView hostPlayerText = (TextView) findViewById(R.id.bt_connect_host_player);
        hostPlayerText.setText(playerName);
        findViewById(R.id.bt_connect_progress).setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.bt_connect_title);
        title.setText("Connected, Waiting for match start");
    }

    /**
     * Shows this device's coin image for the colour it received. A value with no case leaves the
     * image unchanged.
     */
    public void playerColorAssigned(GameData.CoinType coinType) {
        switch (coinType) {
            case BLUE:
                ((ImageView) findViewById(R.id.bt_connect_self_color))//
                        .setImageResource(R.drawable.coin_blue);
                break;

            case GREEN:
                ((ImageView) findViewById(R.id.bt_connect_self_color))//
                        .setImageResource(R.drawable.coin_green);
                break;

            case RED:
                ((ImageView) findViewById(R.id.bt_connect_self_color))//
                        .setImageResource(R.drawable.coin_red);
                break;

            case YELLOW:
                ((ImageView) findViewById(R.id.bt_connect_self_color))//
                        .setImageResource(R.drawable.coin_yellow);
                break;
        }
    }
}

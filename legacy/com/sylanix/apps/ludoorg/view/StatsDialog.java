/*
 * Shows a dice-roll summary in a title-less dialog. The constructor keeps a PartStatsData object,
 * onCreate copies its twelve counters (faces one to six for each side) into the layout's text
 * views, and the single button dismisses the dialog. The two column labels depend on whether the
 * match is online.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.PartStatsData;

public class StatsDialog extends Dialog implements View.OnClickListener {

    /**
     * Read only in onCreate, which Dialog runs once before the first display, so later changes to
     * this object do not reach views that are already filled.
     */
    private PartStatsData partStatsData;

    public StatsDialog(Activity activity,  PartStatsData partStatsData) {
        super(activity);
        this.partStatsData = partStatsData;

    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature has to be requested before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_stats_dialog);

        // Online games compare the local player with opponents; otherwise the columns are human
        // players versus the device.
        if (partStatsData.isOnlineMatch) {
            ((TextView)findViewById(R.id.txt_you_label)).setText("You");
            ((TextView)findViewById(R.id.txt_oppo_label)).setText("Opponents");
        } else {
            ((TextView)findViewById(R.id.txt_you_label)).setText("Players");
            ((TextView)findViewById(R.id.txt_oppo_label)).setText("Android");
        }

        ((TextView)findViewById(R.id.dice_1_you_count)).setText(""+partStatsData.diceCountYou1);
        ((TextView)findViewById(R.id.dice_2_you_count)).setText(""+partStatsData.diceCountYou2);
        ((TextView)findViewById(R.id.dice_3_you_count)).setText(""+partStatsData.diceCountYou3);
        ((TextView)findViewById(R.id.dice_4_you_count)).setText(""+partStatsData.diceCountYou4);
        ((TextView)findViewById(R.id.dice_5_you_count)).setText(""+partStatsData.diceCountYou5);
        ((TextView)findViewById(R.id.dice_6_you_count)).setText(""+partStatsData.diceCountYou6);

        ((TextView)findViewById(R.id.dice_1_oppo_count)).setText(""+partStatsData.diceCountOppo1);
        ((TextView)findViewById(R.id.dice_2_oppo_count)).setText(""+partStatsData.diceCountOppo2);
        ((TextView)findViewById(R.id.dice_3_oppo_count)).setText(""+partStatsData.diceCountOppo3);
        ((TextView)findViewById(R.id.dice_4_oppo_count)).setText(""+partStatsData.diceCountOppo4);
        ((TextView)findViewById(R.id.dice_5_oppo_count)).setText(""+partStatsData.diceCountOppo5);
        ((TextView)findViewById(R.id.dice_6_oppo_count)).setText(""+partStatsData.diceCountOppo6);

        // Only this button gets the listener, so onClick needs no id check and any click closes
        // the dialog.
        findViewById(R.id.btn_stats_popup).setOnClickListener(this);
    }
}

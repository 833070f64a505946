/*
 * Shows the in-game exit dialog with the app's ad data unless the activity is finishing. Its
 * callback can log an event and open a store listing for a given app id. When its flag is true, it
 * saves dice statistics, exits the match on screen and hands the exit to the activity.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogExitBinding
import com.sylanix.apps.ludoorg.dialog.GameExitDialog

internal class ShowExitDialogRunnable (

    private val activity: GameActivity

): Runnable {


    override fun run() {
        if (!activity.isFinishing) {
            val theme = activity.app.theme_2
            val dialog = GameExitDialog(activity, DialogExitBinding.inflate(activity.layoutInflater), theme)
            dialog.show()
            dialog.setDialog(activity.app.adData) {

                showInterstitialAd: Boolean?,
                appid: String? ->

                if (appid != null) {
                        activity.sendFirebaseEvent(appid)
                    openPlayStore(activity, appid)
                }

                if (showInterstitialAd == true) {
                    activity.saveDiceOutcomesStatsData()
                    activity.screen?.exitMatch()
                        activity.handleUserExit()
                    }
                }
            }
        }
    }

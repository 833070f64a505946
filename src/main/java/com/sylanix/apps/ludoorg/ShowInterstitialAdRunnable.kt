/*
 * Shows the loaded interstitial ad if there is one. Otherwise, when the game is over, it shows a
 * game-over dialog whose app-id callback logs an event and opens the store listing.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogGameOverBinding
import com.sylanix.apps.ludoorg.dialog.GameOverDialog

internal class ShowInterstitialAdRunnable (

    private val activity: GameActivity

): Runnable {

    override fun run() {
        val ad = activity.interstitialAd
        if (ad != null && ad.isLoaded) {
            ad.show()
        }

        else if (activity.data.isGameOver)
        {
            val theme = activity.app.theme_2
            val gameOverDialog = GameOverDialog(activity, DialogGameOverBinding.inflate(activity.layoutInflater), theme)
            gameOverDialog.show()
            gameOverDialog.setDialog(activity.app.adData)
            {
                    appid: String? ->
                if (appid != null) {
                    activity.sendFirebaseEvent(appid)
                    openPlayStore(activity, appid)
                }
            }
        }
        // Set in every case, even when neither the ad nor the dialog was shown.
        activity.hasInterstitialAdShown = true
    }

}

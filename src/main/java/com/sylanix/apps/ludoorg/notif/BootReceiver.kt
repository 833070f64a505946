/*
 * On each broadcast, runs the application's wake-lock service when notifications are enabled and
 * the app was last opened under three days ago, and stops it otherwise.
 */
package com.sylanix.apps.ludoorg.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.sylanix.apps.ludoorg.LudoApplication

class BootReceiver : BroadcastReceiver() {

    private var mContext: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        mContext = context

        val application = context?.applicationContext as? LudoApplication
        // MAX_VALUE is used only when the context is not a LudoApplication, and then neither
        // branch below acts.
        val noOfDaysSinceLastOpened = application?.noOfDaysSinceLastOpened ?: Integer.MAX_VALUE

        if(application?.notificationPreference == true && noOfDaysSinceLastOpened < 3) application.runWakeLockService()
        else application?.stopWakeLockService()
    }


}

/*
 * Callback for the auto-sync HTTP call: a reply runs the auto-sync action, while no reply retries
 * after one second through makeHttpCall with the shared attempt counter.
 */
package com.sylanix.apps.ludoorg

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class HandleAutoSyncHttpCallback(
    private val activity: SocketGameActivity,
    private val httpAttempts: Ref.IntRef) : (JSONObject?) -> Unit {

    override fun invoke(jsonObject: JSONObject?) {
        if(jsonObject != null) {
            SocketGameActivity.handleAutoSyncActionExecute(activity)
        } else {
            val handler = activity.handler
            handler.postDelayed({ retryHttpCall() }, 1000L)
        }
    }

    private fun retryHttpCall() {
        // Retrying stops once the shared count reaches 3.
        if(httpAttempts.element >= 3) {
            activity.httpFailure()
        } else {
            activity.makeHttpCall(httpAttempts)
        }
    }
}

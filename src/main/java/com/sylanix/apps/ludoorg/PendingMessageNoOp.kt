/*
 * Singleton response callback that ignores its JSON argument, whether or not it is null.
 */
package com.sylanix.apps.ludoorg

object PendingMessageNoOp : (org.json.JSONObject?) -> Unit {

    override fun invoke(response: org.json.JSONObject?) {
        // Do nothing
    }
}

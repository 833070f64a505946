/*
 * Stateless action used as Cancel in the lounge exit prompt; invoking it does nothing.
 */
package com.sylanix.apps.ludoorg

internal object LoungeExitCancel : () -> Unit {

    override fun invoke() {

    }
}

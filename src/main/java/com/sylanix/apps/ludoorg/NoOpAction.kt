/*
 * A Function0 whose invoke does nothing, for actions needing no response.
 */
package com.sylanix.apps.ludoorg

internal object NoOpAction : Function0<Unit> {
    override fun invoke() { }
}

/*
 * Asks the user to confirm leaving the lounge while waiting for opponents. Exit runs
 * LoungeExitConfirm, and Cancel runs the empty LoungeExitCancel.
 */
package com.sylanix.apps.ludoorg

internal class LoungeExitPrompt(
    private val host: ServerGameActivity
) : () -> Unit {

    override fun invoke() {
        askDialog(
            host,
            "Exit?",
            "We are waiting for the opponents, are you sure want to exit?",
            host.app.theme_2,
            "Exit",
            "Cancel",
            LoungeExitConfirm(host),
            LoungeExitCancel
        )
    }
}

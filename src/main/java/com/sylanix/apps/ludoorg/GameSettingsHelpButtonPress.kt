package com.sylanix.apps.ludoorg

import android.content.Intent

// Opens the help screen at the selected index
internal class GameSettingsHelpButtonPress(private val activity: GameSettingsActivity, private val index: Int): () -> Unit {
    override fun invoke() {
        val intent = Intent(activity, HelpActivity::class.java)
        // Passes the index under SELECTED_HELP_INDEX so the help screen can open at that entry.
        intent.putExtra("SELECTED_HELP_INDEX", index)
        activity.startActivity(intent)
    }
}

/*
 * On success, writes the chosen name, flag, avatar and the activity's cover data into the shared
 * DOPlayer state, then signals creation success; otherwise it signals failure.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.DOPlayer

/**
 * Callback to handle player creation
 */
internal class ExistingPlayerSavedCallback(
    private val name: String,
    private val flagId: Int,
    private val avatarId: Int,
    private val activity: LaunchActivity,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            DOPlayer.playerName = name
            DOPlayer.countryID = flagId
            DOPlayer.profileID = avatarId
            DOPlayer.profileURI = activity.fbProfileURI
            // A cover rank of zero or less is stored as -1, so 0 becomes -1 while 5 stays 5.
            DOPlayer.rank = if (activity.coverRank > 0) activity.coverRank else -1
            activity.handlePlayerCreationSuccessEvent()
        } else activity.handlePlayerCreationFailEvent(true)
    }
}

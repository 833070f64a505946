package com.sylanix.apps.ludoorg

// Launches the Google sign-in for the leaderboard or the achievements
internal class GameSettingsLoginLauncher(private val isLeaderboard: Boolean, private val activity: GameSettingsActivity): () -> Unit {
    override fun invoke() {
        // The flag picks which result handler receives the sign-in outcome.
        val launcher = if (isLeaderboard)
            activity.loginLeaderboardHandler
        else
            activity.loginAchievementsHandler
        launcher.launch(activity.googleSignInClient.signInIntent)
    }
}

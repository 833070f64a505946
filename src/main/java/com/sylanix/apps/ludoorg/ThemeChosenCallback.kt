package com.sylanix.apps.ludoorg

/**
 * Callback to receive the selected theme by user from theme store
 * and set it as theme
 */
internal class ThemeChosenCallback(private val activity: LaunchActivity) : (Int) -> Unit {
    override fun invoke(themeId: Int) {
        // Ids of zero or below skip the event but still apply the theme.
        if (themeId > 0) activity.sendFirebaseEvent("theme_apply_" + themeId)
        activity.applyTheme()
    }
}

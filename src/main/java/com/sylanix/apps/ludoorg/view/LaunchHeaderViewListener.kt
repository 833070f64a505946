package com.sylanix.apps.ludoorg.view

/**
 * Callbacks that LaunchHeaderView raises for taps on its avatar region or its coin region.
 */
interface LaunchHeaderViewListener {
    public fun avatarPressed()
    public fun coinPressed()
}

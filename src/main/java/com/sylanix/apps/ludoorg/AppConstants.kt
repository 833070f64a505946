package com.sylanix.apps.ludoorg

object AppConstants {
    /**
     * Both URLs end with a slash, so a path appended with its own leading slash would double it.
     */
    const val GameMasterURL = "https://api.game-master.example/ludo-t/"
    const val GameAssetsURL = "https://cdn.game-assets.example/ludo/"
}

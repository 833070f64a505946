package com.sylanix.apps.ludoorg

object AppConstants {
    /**
     * The server setting (R.string.server_url, ending with a slash), set by LudoApplication.onCreate
     * for code that has no Context.
     */
    lateinit var serverURL: String

    /**
     * Both URLs end with a slash, so a path appended with its own leading slash would double it.
     */
    val GameMasterURL get() = serverURL + "ludo-t/"
    val GameAssetsURL get() = serverURL + "ludo/"
}

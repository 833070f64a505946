/*
 * Callbacks for store-load and download failures and for id-keyed download, apply and remove.
 */
package com.sylanix.apps.ludoorg.dialog

interface ThemeStoreDialogListener {
    fun storeCantBeLoaded()
    fun downloadTheme(id: Int)
    fun downloadThemeFailed()
    fun applyTheme(id: Int)
    fun removeTheme(id: Int)
}

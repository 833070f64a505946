/*
 * Lists the store's themes in a RecyclerView and lets the player download, apply or remove each
 * one. setDialog must run first. It stores the listener and fetches store.json through
 * HTTPManager. On a 200 answer with a themes array, it wraps each entry in a StoreTheme, whose
 * status statusOf derives from the app's current theme and the unpacked files. Every click ends in
 * refresh, which recomputes each status and rebinds the list, so the buttons follow what the
 * listener changed. Only one ZipFileDownloader runs at a time, and dismissing the dialog cancels
 * it.
 */
package com.sylanix.apps.ludoorg.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.sylanix.apps.ludoorg.LudoApplication
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogThemeStoreBinding
import com.sylanix.apps.ludoorg.databinding.ItemThemeStoreBinding
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.ZipFileDownloader
import com.sylanix.apps.ludoorg.util.ZipFileDownloaderListener
import org.json.JSONObject

/**
 * The theme store: the themes of the server's themes/store.json, each with its icon, three
 * screenshots and one button that downloads (zip unpacked into filesDir/data/themes/<id>),
 * applies or shows the applied theme, plus a remove button for a downloaded one. What is
 * applied or removed is left to the listener.
 */
class ThemeStoreDialog(
    private val mContext: Activity,
    private val binding: DialogThemeStoreBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {

    /**
     * Sets both the download button's label and what a click on that button does.
     */
    private enum class Status { Download, Apply, Applied }

    /**
     * Keeps the raw store entry for the title, size, description, images and zip file, next to the
     * parsed ThemeData.
     */
    private class StoreTheme(val json: JSONObject) {
        val data = ThemeData(json)
        var status = Status.Download
    }

    private val app = mContext.application as LudoApplication
    private val themes = ArrayList<StoreTheme>()
    /**
     * Set only by setDialog, which is also the only place the adapter is attached, so every click
     * and download callback finds it set.
     */
    private lateinit var listener: ThemeStoreDialogListener
    /**
     * Non-null while a download runs; download checks it to refuse a second one.
     */
    private var downloader: ZipFileDownloader? = null
    private val imageOptions = DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build()
    /**
     * Base URL for store.json, the zips, the icons and the screenshots, whose JSON paths are all
     * relative to it.
     */
    private val storeURL = mContext.getString(R.string.server_url) + "ludo/themes/"

    fun setDialog(listener: ThemeStoreDialogListener) {
        this.listener = listener
        binding.closeBtn.buttonPress(mContext) { dismiss() }
        // A download still running is stopped with the dialog.
        setOnDismissListener { downloader?.cancel(true) }
        theme?.let { theme ->
            if (theme.id != 0) {
                binding.closeBtn.applyTheme(mContext, theme, "btn_close")
                binding.txtTitleThemeStore.setTextColor(theme.popupTextColor)
                binding.progressBarText.setTextColor(theme.popupTextColor)
            }
        }
        binding.progressBarThemeStore.visibility = View.VISIBLE
        // The progress bar stays until the answer arrives. A failure, a status other than 200, or
        // a body without themes dismisses the dialog and tells the listener.
        HTTPManager.getJSON(mContext, storeURL + "store.json") { success, statusCode, json, _ ->
            binding.progressBarThemeStore.visibility = View.GONE
            if (success && statusCode == 200 && json != null && json.has("themes")) {
                val list = json.getJSONArray("themes")
                // Each status is set as its theme is added, before the adapter exists, so the
                // first bind already shows it.
                for (i in 0 until list.length()) themes.add(StoreTheme(list.getJSONObject(i)).also { it.status = statusOf(it.data.id) })
                binding.themeStoreListView.layoutManager = LinearLayoutManager(mContext)
                binding.themeStoreListView.adapter = ThemeStoreAdapter()
            } else {
                dismiss()
                listener.storeCantBeLoaded()
            }
        }
    }

    /**
     * A theme counts as downloaded when its atlas is unpacked; the built-in theme always is.
     */
    private fun statusOf(id: Int): Status = when {
        // Checked first, so the applied theme reads APPLIED even when it is the built-in id 0.
        id == app.currentTheme -> Status.Applied
        // A pack.txt in the theme's folder marks it as unpacked; theme 7, for example, is checked
        // at data/themes/7/pack.txt.
        id == 0 || ZipFileDownloader.fileExists(mContext, "data/themes/$id/pack.txt") -> Status.Apply
        else -> Status.Download
    }

    private fun refresh() {
        // The listener calls do not touch the statuses, so each change is read back here from
        // app.currentTheme and the files.
        themes.forEach { it.status = statusOf(it.data.id) }
        binding.themeStoreListView.adapter?.notifyDataSetChanged()
    }

    private fun download(item: StoreTheme, button: android.widget.Button) {
        // One download at a time.
        if (downloader != null) return
        val json = item.json
        // The zip named by the entry's file field is unpacked into the theme's folderPath, with
        // the size taken from the same entry.
        downloader = ZipFileDownloader(mContext, json.optString("file"), item.data.folderPath, json.optInt("size"),
            object : ZipFileDownloaderListener() {
                override fun zipFileDownloading(percentage: Int) {
                    // Progress is written onto the clicked button; values above 100 are ignored,
                    // so the label never shows more than 100%.
                    if (percentage <= 100) button.text = "$percentage%"
                }

                override fun zipFileDownloadCompleted() {
                    // Cleared before refresh so the next DOWNLOAD click can start. The app records
                    // the theme before the listener and the list see it.
                    downloader = null
                    app.themeDownloaded(item.data)
                    listener.downloadTheme(item.data.id)
                    refresh()
                }

                override fun zipFileFailed() {
                    // After a failure the status is still Download, so refresh puts the DOWNLOAD
                    // label back over the last percentage.
                    downloader = null
                    refresh()
                    listener.downloadThemeFailed()
                }
            })
        // The URL comes from the same file field that was handed to the constructor.
        downloader!!.execute(storeURL + json.optString("file"))
    }

    private inner class ThemeStoreAdapter : RecyclerView.Adapter<ThemeStoreAdapter.Holder>() {

        inner class Holder(val item: ItemThemeStoreBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            /**
             * Theme colors and button styles do not depend on the item, so they are applied once
             * per holder.
             */
            val holder = Holder(ItemThemeStoreBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            theme?.let { theme ->
                if (theme.id != 0) {
                    holder.item.txtThemeTitle.setTextColor(theme.popupTextColor)
                    holder.item.txtThemeSize.setTextColor(theme.popupTextColor)
                    holder.item.txtThemeDesc.setTextColor(theme.popupTextColor)
                    holder.item.btnThemeDownload.applyTheme(mContext, theme, "sole_btn_length_s")
                    holder.item.btnThemeRemove.applyTheme(mContext, theme, "sole_btn_length_s")
                }
            }
            return holder
        }

        override fun getItemCount() = themes.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val storeTheme = themes[position]
            val json = storeTheme.json
            val view = holder.item
            view.txtThemeTitle.text = json.optString("title")
            // Integer division: a size of 5000 shows as 4 KB.
            view.txtThemeSize.text = "${json.optInt("size") / 1024} KB"
            view.txtThemeDesc.text = json.optString("description")
            imageLoader.displayImage(storeURL + json.optString("icon"), view.imgThemeThumbnail, imageOptions)
            val screenshots = json.optJSONArray("screenshots")
            listOf(view.imgThemeScreen1, view.imgThemeScreen2, view.imgThemeScreen3).forEachIndexed { i, image ->
                val shot = screenshots?.optString(i).orEmpty()
                if (shot.isNotEmpty()) imageLoader.displayImage(storeURL + shot, image, imageOptions)
                else { imageLoader.cancelDisplayTask(image); image.setImageDrawable(null) }
            }
            view.btnThemeDownload.text = when (storeTheme.status) {
                Status.Download -> "DOWNLOAD"
                Status.Apply -> "APPLY"
                Status.Applied -> "APPLIED"
            }
            // Only a downloaded theme other than the built-in one can be removed.
            view.btnThemeRemove.visibility =
                if (storeTheme.data.id != 0 && storeTheme.status != Status.Download) View.VISIBLE else View.INVISIBLE
            // Listeners are set again on each bind and capture this row's StoreTheme, so a
            // recycled holder acts on the theme it now shows.
            view.btnThemeDownload.setOnClickListener {
                when (storeTheme.status) {
                    Status.Download -> download(storeTheme, view.btnThemeDownload)
                    Status.Apply -> {
                        // refresh then reads back whichever theme app.currentTheme names as
                        // applied.
                        listener.applyTheme(storeTheme.data.id)
                        refresh()
                    }
                    // Clicking the applied theme does nothing.
                    Status.Applied -> {}
                }
            }
            view.btnThemeRemove.setOnClickListener {
                // Removal is left to the listener; refresh shows DOWNLOAD again once the theme's
                // pack.txt is gone.
                listener.removeTheme(storeTheme.data.id)
                refresh()
            }
        }
    }
}

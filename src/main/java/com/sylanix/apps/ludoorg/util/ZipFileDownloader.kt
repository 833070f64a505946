/*
 * Downloads a zip on a background thread into filesDir/fileName, unpacks it into filesDir/folder
 * and deletes the zip in every case. doInBackground streams the download while publishing whole
 * percents, then calls unzip. unzip refuses any entry that would land outside the folder. On the
 * main thread, onPostExecute turns the Boolean result into the listener's completed or failed
 * call.
 */
package com.sylanix.apps.ludoorg.util

import android.content.Context
import android.os.AsyncTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads a zip file into filesDir/fileName, unpacks it into filesDir/folder and deletes the
 * zip. Progress goes to the listener in percent of the answer's length, or of size when the
 * server sends none; the listener is called on the main thread.
 */
@Suppress("DEPRECATION")
class ZipFileDownloader(
    private val context: Context,
    private val fileName: String,
    private val folder: String,
    private val size: Int,
    private val listener: ZipFileDownloaderListener
) : AsyncTask<String, Int, Boolean>() {

    /**
     * Only urls[0] is read. A non-200 HTTP answer, a cancel or any IOException returns false. The
     * finally block deletes the zip on every path, including after a successful unpack.
     */
    override fun doInBackground(vararg urls: String): Boolean {
        val zipFile = File(context.filesDir, fileName)
        try {
            val connection = URL(urls[0]).openConnection()
            // Connections that are not HTTP skip the status check.
            if (connection is HttpURLConnection && connection.responseCode != HttpURLConnection.HTTP_OK) return false
            // contentLength is -1 when the server sends no length, so the size passed in is used
            // as the total.
            val total = if (connection.contentLength > 0) connection.contentLength else size
            connection.getInputStream().use { input ->
                zipFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    var lastPercent = -1
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Cancellation is checked only after a read returns, so a read that is
                        // blocked finishes first; the partial zip is then removed by finally.
                        if (isCancelled) return false
                        output.write(buffer, 0, count)
                        downloaded += count
                        // For example, with a total of 2000 and 1500 bytes downloaded, this gives
                        // 75. minOf keeps the value at 100 when size is smaller than the real
                        // download.
                        val percent = minOf(100L, downloaded * 100 / total).toInt()
                        // Only changes are published, so the listener gets at most 101 updates,
                        // from 0 to 100.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            publishProgress(percent)
                        }
                    }
                }
            }
            unzip(zipFile, File(context.filesDir, folder))
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            zipFile.delete()
        }
    }

    /**
     * An entry whose path leads out of the folder fails the download.
     */
    private fun unzip(zipFile: File, target: File) {
        // The trailing separator stops a sibling such as "folderX" from passing the prefix check
        // for "folder".
        val targetPath = target.canonicalPath + File.separator
        ZipInputStream(zipFile.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val file = File(target, entry.name)
                // canonicalPath resolves "..", so an entry named "../x" resolves outside the
                // target and fails the whole download.
                if (!file.canonicalPath.startsWith(targetPath)) throw IOException("Bad zip entry ${entry.name}")
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        values[0]?.let { listener.zipFileDownloading(it) }
    }

    override fun onPostExecute(result: Boolean) {
        if (result) listener.zipFileDownloadCompleted() else listener.zipFileFailed()
    }

    companion object {
        /**
         * True when every path, relative to filesDir, exists.
         */
        fun fileExists(context: Context, vararg paths: String): Boolean =
            paths.all { File(context.filesDir, it).exists() }
    }
}

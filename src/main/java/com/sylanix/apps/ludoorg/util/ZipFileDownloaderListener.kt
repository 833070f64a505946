/*
 * Callback contract for a zip download: progress as a percentage, then completion or failure.
 */
package com.sylanix.apps.ludoorg.util

abstract class ZipFileDownloaderListener {

    abstract fun zipFileDownloading(percentage: Int)

    abstract fun zipFileDownloadCompleted()

    abstract fun zipFileFailed()
}

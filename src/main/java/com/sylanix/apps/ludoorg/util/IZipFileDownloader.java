/*
 * Reports zip download progress as an int, then completion or failure.
 */
package com.sylanix.apps.ludoorg.util;

public interface IZipFileDownloader {
    void zipFileDownloading(int progress);
    void zipFileDownloadCompleted();
    void zipFileFailed();
}
